package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariablesService;

public class PathSetConfigItem extends ConfigItem<PathSet> {

    private static final long serialVersionUID = -6756882395707728054L;

    /** Should all variables be converted at the next call to setValue */
    private boolean           convertVariables;
    /** Did the last setValue convert variables */
    private boolean           variablesConverted;
    /** The user's home directory for converting paths */
    private String            userHome;

    public PathSetConfigItem() {
        this(new PathSet());
    }

    public PathSetConfigItem(PathSet pathSet) {
        super(pathSet);
    }

    public boolean addPath(Path path) {
        return super.getValue().addPath(path);
    }

    /**
     * Will set the selected flag to false and add the path. The path is NOT removed, instead it is marked as
     * unselected.
     */
    public boolean removePath(Path path) {
        // This changes the caller's own Path object before it is added.
        path.setSelected(false);
        return super.getValue().addPath(path);
    }

    public boolean isEmpty() {
        // A null value counts as empty; clear has no such check and would throw on null.
        return super.getValue() == null || super.getValue().isEmpty();
    }

    public void clear() {
        super.getValue().clear();
    }

    /**
     * This only arms the conversion; nothing changes until the next setValue.
     */
    public void convertVariables(String userHome) {
        convertVariables = true;
        this.userHome = userHome;
    }

    public boolean isVariablesConverted() {
        return variablesConverted;
    }

    @Override
    public ConfigItem<PathSet> setValue(PathSet value) {
        // A new service is built on every call, with userHome still null if no conversion was
        // requested.
        return setValue(value, new PathSetVariablesService(userHome));
    }

    /**
     * This is package-private so the service can be supplied directly.
     */
    ConfigItem<PathSet> setValue(PathSet value, PathSetVariablesService pathSetVariablesService) {
        // Reset first, so a call that skips conversion reports false.
        variablesConverted = false;
        // A locked item skips conversion and leaves the request armed for a later setValue.
        if (convertVariables && !super.isLocked()) {
            // The finally block disarms the request even if replacement throws, so a failed
            // conversion is not retried.
            try {
                variablesConverted = pathSetVariablesService.replaceVariables(value);
                // Resolution runs after replacement, on the same PathSet that is then stored.
                value.resolveUndeterminedPaths();
            } finally {
                // conversion is requested for one setValue only
                convertVariables = false;
                userHome = null;
            }
        }
        return super.setValue(value);
    }
}
