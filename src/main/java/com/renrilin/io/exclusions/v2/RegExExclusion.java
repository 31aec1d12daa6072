package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Excludes the paths in which the regular expression finds a match (anchor it with ^ and $ to match whole paths).
 */
public class RegExExclusion extends AExclusion {

    private final Pattern pattern;

    /**
     * @throws java.util.regex.PatternSyntaxException when the expression is not valid
     */
    public RegExExclusion(String regex, Optional<Os> osRestriction) {
        super(regex, osRestriction);
        // The expression is compiled once here, so an invalid one fails at construction rather
        // than on each match.
        this.pattern = Pattern.compile(regex);
    }

    @Override
    protected boolean matches(String path) {
        // find() accepts a match anywhere, so "tmp" excludes "/a/tmp/b".
        return pattern.matcher(path).find();
    }
}
