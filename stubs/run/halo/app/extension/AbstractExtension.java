package run.halo.app.extension;

import lombok.Data;

/**
 * Stand-in for the blogging host's extension base class.
 */
@Data
public abstract class AbstractExtension {

    private Metadata metadata;
}
