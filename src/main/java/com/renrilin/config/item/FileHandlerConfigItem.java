/*
 * Config item whose value is a FileHandlerParams. Its pattern, limit, count and append accessors
 * each delegate to the same property on the wrapped params.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.file.FileHandlerParams;

public class FileHandlerConfigItem extends ConfigItem<FileHandlerParams> {

    private static final long serialVersionUID = 1L;

    /**
     * Starts from the no-argument FileHandlerParams, while the other constructor passes all four
     * settings through.
     */
    public FileHandlerConfigItem() {
        super(new FileHandlerParams());
    }

    public FileHandlerConfigItem(String pattern, int limit, int count, boolean append) {
        super(new FileHandlerParams(pattern, limit, count, append));
    }

    public String getPattern() {
        return getValue().getPattern();
    }

    /**
     * The setters call the params' own setter on the object returned by getValue rather than
     * passing a new value to setValue.
     */
    public void setPattern(String pattern) {
        super.getValue().setPattern(pattern);
    }

    public int getLimit() {
        return getValue().getLimit();
    }

    public void setLimit(int limit) {
        super.getValue().setLimit(limit);
    }

    public int getCount() {
        return getValue().getCount();
    }

    public void setCount(int count) {
        super.getValue().setCount(count);
    }

    public boolean isAppend() {
        return getValue().isAppend();
    }

    public void setAppend(boolean append) {
        super.getValue().setAppend(append);
    }

}
