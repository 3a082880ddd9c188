package core;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Stand-in for the host framework's JSON helper; Gson does the work.
 */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    /**
     * Returns null when the text does not map onto the type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
