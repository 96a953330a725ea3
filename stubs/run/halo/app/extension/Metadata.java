package run.halo.app.extension;

import java.util.Map;
import lombok.Data;

/**
 * Stand-in for the blogging host's extension metadata.
 */
@Data
public class Metadata {

    private String name;

    private Map<String, String> annotations;
}
