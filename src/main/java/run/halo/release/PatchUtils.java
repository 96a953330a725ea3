package run.halo.release;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.difflib.patch.ChangeDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeleteDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.EqualDelta;
import com.github.difflib.patch.InsertDelta;
import com.github.difflib.patch.Patch;
import com.github.difflib.patch.PatchFailedException;
import java.util.Arrays;
import java.util.List;

/**
 * 将快照中的行差异补丁应用到基础快照内容上
 */
public class PatchUtils {

    public static String applyPatch(String baseContent, String patch) {
        Patch<String> deltas = new Patch<>();
        for (JSONObject delta : JSON.parseArray(patch, JSONObject.class)) {
            Chunk<String> source = chunk(delta.getJSONObject("source"));
            Chunk<String> target = chunk(delta.getJSONObject("target"));
            deltas.addDelta(switch (DeltaType.valueOf(delta.getString("type"))) {
                case CHANGE -> new ChangeDelta<>(source, target);
                case DELETE -> new DeleteDelta<>(source, target);
                case INSERT -> new InsertDelta<>(source, target);
                case EQUAL -> new EqualDelta<>(source, target);
            });
        }
        try {
            return String.join("\n", deltas.applyTo(Arrays.asList(baseContent.split("\n", -1))));
        } catch (PatchFailedException e) {
            throw new IllegalStateException("Failed to apply the content patch", e);
        }
    }

    private static Chunk<String> chunk(JSONObject chunk) {
        List<String> lines = chunk.getJSONArray("lines")
            .toJavaList(String.class);
        return new Chunk<>(chunk.getIntValue("position"), lines);
    }
}
