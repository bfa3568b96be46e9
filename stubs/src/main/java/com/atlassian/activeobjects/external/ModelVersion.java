/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package com.atlassian.activeobjects.external;

import java.util.Arrays;

/** A data model version such as "1" or "2.1", compared part by part as numbers. */
public final class ModelVersion implements Comparable<ModelVersion> {
    private final int[] parts;

    private ModelVersion(int[] parts) {
        this.parts = parts;
    }

    public static ModelVersion valueOf(String version) {
        String[] texts = version.trim().split("\\.");
        int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i].trim());
        }
        return new ModelVersion(parts);
    }

    public boolean isNewerThan(ModelVersion other) {
        return compareTo(other) > 0;
    }

    public boolean isSame(ModelVersion other) {
        return compareTo(other) == 0;
    }

    @Override
    public int compareTo(ModelVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelVersion && isSame((ModelVersion) o);
    }

    @Override
    public int hashCode() {
        int end = parts.length;
        while (end > 0 && parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, end));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int part : parts) {
            b.append(b.length() == 0 ? "" : ".").append(part);
        }
        return b.toString();
    }
}
