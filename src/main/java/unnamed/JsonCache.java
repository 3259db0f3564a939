/*
 * Holds one shared, thread-safe map from string keys to JSON objects, created when the class
 * loads.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class JsonCache
{
    public static final ConcurrentHashMap<String, JSONObject> cache;
    
    static {
        cache = new ConcurrentHashMap<String, JSONObject>();
    }
}
