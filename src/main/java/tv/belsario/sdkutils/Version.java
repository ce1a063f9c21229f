package tv.belsario.sdkutils;

/**
 * Compares dotted version strings such as "4.1.0".
 */
public final class Version {

    private Version() {}

    /**
     * Parts are compared as numbers, so "4.10" is greater than "4.9", and a missing part counts
     * as 0, so "4.1" equals "4.1.0".
     *
     * @throws IllegalArgumentException if either string is not a dotted version
     */
    public static boolean isAGreaterThanOrEqualToB(String a, String b) {
        String[] partsA = parts(a);
        String[] partsB = parts(b);
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long partA = i < partsA.length ? Long.parseLong(partsA[i]) : 0;
            long partB = i < partsB.length ? Long.parseLong(partsB[i]) : 0;
            if (partA != partB) {
                return partA > partB;
            }
        }
        return true;
    }

    private static String[] parts(String version) {
        if (null == version || !version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        return version.split("\\.");
    }
}
