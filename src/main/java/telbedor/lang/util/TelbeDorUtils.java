package telbedor.lang.util;

import org.xmeta.Thing;
import org.xmeta.World;

public class TelbeDorUtils {
	/**
	 * The thing at path; else a copy of the thing at sourcePath, kept under path from then on.
	 */
	public static synchronized Thing getThingIfNotExistsCopy(String path, String category, String sourcePath) {
		Thing thing = World.getThing(path);
		if (thing == null) {
			Thing source = World.getThing(sourcePath);
			if (source != null) World.put(path, thing = source.detach());
		}
		return thing;
	}
}
