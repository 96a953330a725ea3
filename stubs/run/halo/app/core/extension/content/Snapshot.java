package run.halo.app.core.extension.content;

import lombok.Data;
import lombok.EqualsAndHashCode;
import run.halo.app.extension.AbstractExtension;

/**
 * Stand-in for the blogging host's content snapshot: the base snapshot's contentPatch holds the
 * whole HTML, a later one's holds line deltas against it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Snapshot extends AbstractExtension {

    private SnapShotSpec spec;

    @Data
    public static class SnapShotSpec {

        private String contentPatch;
    }
}
