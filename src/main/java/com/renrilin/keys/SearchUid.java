/*
 * SearchUid is a typed search identifier on top of AbstractGuid, built from a long through of or
 * from its String form.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class SearchUid extends AbstractGuid<SearchUid> {
    private static final long serialVersionUID = 9031129578374081858L;

    @Nonnull
    public static SearchUid of(long searchUid) {
        return new SearchUid(searchUid);
    }

    private SearchUid(long searchUid) {
        super(searchUid);
    }

    public SearchUid(String searchUidStr) {
        super(searchUidStr);
    }

}
