package com.atlassian.confluence.setup.bandana;

import java.util.Objects;

/**
 * Stand-in for Confluence's Bandana context: the global context, or that of one space.
 */
public final class ConfluenceBandanaContext {

    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext(null);

    /**
     * Has no getter here, unlike Confluence's class, which exposes it through getSpaceKey().
     */
    private final String spaceKey;

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(spaceKey, ((ConfluenceBandanaContext) o).spaceKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spaceKey);
    }
}
