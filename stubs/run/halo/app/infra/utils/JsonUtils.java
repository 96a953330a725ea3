package run.halo.app.infra.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the blogging host's JSON helper.
 */
public class JsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T source) {
        return (T) mapper.convertValue(source, source.getClass());
    }
}
