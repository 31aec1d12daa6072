/*
 * Config item whose value is an OsPatternList; its mutators forward to that list while holding the
 * item's monitor.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;

public class PatternListConfigItem extends ConfigItem<OsPatternList> {

    private static final long serialVersionUID = -1351890166859743386L;

    public PatternListConfigItem(OsPatternList patternList) {
        super(patternList);
    }

    public PatternListConfigItem() {
        super(new OsPatternList());
    }

    /**
     * The lock is this item, so code that reaches the list directly through getValue is not
     * serialized by it.
     */
    synchronized public void addPattern(String regex) {
        super.getValue().addPattern(regex);
    }

    synchronized public void addPatterns(IPatternList another) {
        super.getValue().addPatterns(another);
    }

    synchronized public void clear() {
        super.getValue().clear();
    }

}
