/*
 * Subclass of InstanceIdService that adds nothing and inherits all its behaviour.
 */
package telsanix.driver;

import unnamed.InstanceIdService;

public class MyFirebaseInstanceIDService extends InstanceIdService {

}
