package com.lanrarix.aws.s3;

import java.util.ArrayList;
import java.util.List;

/**
 * The source and destination keys of a copy or move, pair by pair.
 */
public class FromToList
{
    private final List<String> from = new ArrayList<String>();
    private final List<String> to = new ArrayList<String>();

    void add(final String fromKey, final String toKey)
    {
        from.add(fromKey);
        to.add(toKey);
    }

    /**
     * All source and destination keys in one new list, sources first.
     */
    public List<String> getAllElements()
    {
        final List<String> all = new ArrayList<String>(from);
        all.addAll(to);
        return all;
    }
}
