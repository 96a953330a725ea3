package run.halo.app.extension;

import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the blogging host's ConfigMap, where a plug-in's settings form saves each group.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ConfigMap extends AbstractExtension {

    private Map<String, String> data;
}
