/*
 * Holds the set of flags that tell a configuration load, publish or merge how to behave. Instances
 * can only be made by the nested Builder, because the constructor is private. Each Builder method
 * starts from buildDefault and chains a few package-private setters, each returning this, to
 * override single flags. Callers then read the result through public getters. isEnforceLocked
 * combines two flags, so lock enforcement is switched off whenever publish mode is on.
 */
package com.renrilin.config;

import com.renrilin.utils.Os;
import com.renrilin.xml.IXmlProperties;

public class ConfigProperties implements IXmlProperties {
    public static final boolean NON_STRICT_XML = false;

    /**
     * Only AuthorityUpdate is tested directly, through isAuthorityUpdate; ClientUpdate is set only
     * by buildClientUpdate, and Default by buildDefault.
     */
    enum MergeMode {
        AuthorityUpdate,
        ClientUpdate,
        Default
    }

    private boolean         systemProperties  = false;
    private boolean         publishMode       = false;
    private Os              publishOs         = null;
    private boolean         preservePublish   = false;
    private boolean         applyingDefaults  = false;
    private boolean         clientOnly        = false;
    private boolean         publishDefaults   = false;
    private boolean         applyPost         = true;
    /**
     * Has no initializer, so it starts false, and buildDefault never sets it; only
     * buildEnforceLocked gives it another value.
     */
    private boolean         acceptsLockedUpdates;
    private MergeMode       mergeMode         = MergeMode.Default;
    private boolean         enforceLocked     = false;
    private boolean         strict            = true;

    /**
     * Private so that every instance comes from a Builder preset.
     */
    private ConfigProperties() {
    }

    public boolean isSystemProperties() {
        return systemProperties;
    }

    /**
     * The package-private setters return this so that Builder can chain them in one expression.
     */
    ConfigProperties setSystemProperties(boolean systemProperties) {
        this.systemProperties = systemProperties;
        return this;
    }

    public boolean isPublishMode() {
        return publishMode;
    }

    public Os getPublishOs() {
        return publishOs;
    }

    /**
     * A null publishOs is what buildPublishToOrg passes, while buildPublishToDevice supplies a
     * concrete Os.
     */
    ConfigProperties setPublishMode(boolean publishMode, Os publishOs) {
        this.publishMode = publishMode;
        this.publishOs = publishOs;
        return this;
    }

    public boolean isApplyingDefaults() {
        return applyingDefaults;
    }

    ConfigProperties setApplyingDefaults(boolean applyingDefaults) {
        this.applyingDefaults = applyingDefaults;
        return this;
    }

    ConfigProperties setAcceptsLockedUpdates(boolean acceptsLockedUpdates) {
        this.acceptsLockedUpdates = acceptsLockedUpdates;
        return this;
    }

    public boolean acceptsLockedUpdates() {
        return acceptsLockedUpdates;
    }

    public boolean isClientOnly() {
        return clientOnly;
    }

    ConfigProperties setClientOnly(boolean clientOnly) {
        this.clientOnly = clientOnly;
        return this;
    }

    ConfigProperties setEnforceLocked(boolean enforceLocked) {
        this.enforceLocked = enforceLocked;
        return this;
    }

    /**
     * Publish mode overrides lock enforcement: with enforceLocked true and publishMode true this
     * returns false, and it returns true only when publishMode is false.
     */
    public boolean isEnforceLocked() {
        return enforceLocked && !isPublishMode();
    }

    /**
     * Unlike the other setters this is public, so code outside the package can change strictness
     * after an instance has been built.
     */
    public ConfigProperties setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean isStrict() {
        return strict;
    }

    public boolean isPreservePublish() {
        return preservePublish;
    }

    ConfigProperties setPreservePublish(boolean preservePublish) {
        this.preservePublish = preservePublish;
        return this;
    }

    public boolean isPublishDefaults() {
        return publishDefaults;
    }

    public boolean isAuthorityUpdate() {
        return mergeMode.equals(MergeMode.AuthorityUpdate);
    }

    ConfigProperties setPublishDefaults(boolean publishDefaults) {
        this.publishDefaults = publishDefaults;
        return this;
    }

    public boolean isApplyPost() {
        return applyPost;
    }

    ConfigProperties setApplyPost(boolean applyPost) {
        this.applyPost = applyPost;
        return this;
    }

    public MergeMode getMergeMode() {
        return mergeMode;
    }

    ConfigProperties setMergeMode(MergeMode mergeMode) {
        this.mergeMode = mergeMode;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ConfigProperties [systemProperties=").append(systemProperties);
        builder.append(", publishMode=").append(publishMode);
        builder.append(", publishOs=").append(publishOs);
        builder.append(", preservePublish=").append(preservePublish);
        builder.append(", applyingDefaults=").append(applyingDefaults);
        builder.append(", clientOnly=").append(clientOnly);
        builder.append(", publishDefaults=").append(publishDefaults);
        builder.append(", applyPost=").append(applyPost);
        builder.append(", enforceLocked=").append(enforceLocked);
        builder.append(", strict=").append(strict);
        builder.append(", mergeMode=").append(mergeMode);
        builder.append(", acceptsLockedUpdates=").append(acceptsLockedUpdates);
        builder.append("]");
        return builder.toString();
    }

    /**
     * The strict value given to the Builder is copied into every instance it builds, through
     * buildDefault.
     */
    public static class Builder {
        private boolean strict;

        /**
         * Strict mode is on by default.
         */
        public Builder() {
            this(true);
        }

        public Builder(boolean strict) {
            this.strict = strict;
        }

        /**
         * Sets every flag except acceptsLockedUpdates explicitly, so each preset below starts from
         * the same baseline and changes only what it names.
         */
        public ConfigProperties buildDefault() {
            return new ConfigProperties().setPublishDefaults(false).setPublishMode(false, null).setPreservePublish(false)
                .setMergeMode(MergeMode.Default).setEnforceLocked(false).setStrict(strict).setClientOnly(false)
                .setSystemProperties(false).setApplyingDefaults(false).setApplyPost(true);
        }

        public ConfigProperties buildPublishToOrg() {
            return buildDefault().setPublishMode(true, null);
        }

        public ConfigProperties buildPublishToDevice(Os os, boolean publishDefaults) {
            return buildDefault().setPublishMode(true, os).setPublishDefaults(publishDefaults);
        }

        public ConfigProperties buildPreservePublish(boolean preserve) {
            return buildDefault().setPreservePublish(preserve);
        }

        /**
         * A client update pairs the ClientUpdate merge mode with lock enforcement turned on.
         */
        public ConfigProperties buildClientUpdate() {
            return buildDefault().setMergeMode(MergeMode.ClientUpdate).setEnforceLocked(true);
        }

        /**
         * overridePathSetLock is stored as acceptsLockedUpdates; the one-argument overload passes
         * false.
         */
        public ConfigProperties buildEnforceLocked(boolean enforce, boolean overridePathSetLock) {
            return buildDefault().setEnforceLocked(enforce).setAcceptsLockedUpdates(overridePathSetLock);
        }

        public ConfigProperties buildEnforceLocked(boolean enforce) {
            return buildEnforceLocked(enforce, false);
        }

        /**
         * Loading from disk is the only preset that turns systemProperties on.
         */
        public ConfigProperties buildLoadFromDisk(boolean applyPost) {
            return buildDefault().setSystemProperties(true).setApplyPost(applyPost);
        }

        /**
         * Applying defaults also marks the load as client-only, as buildAuthorityUpdate does.
         */
        public ConfigProperties buildApplyDefaults() {
            return buildDefault().setApplyingDefaults(true).setClientOnly(true);
        }

        public ConfigProperties buildAuthorityUpdate() {
            return buildDefault().setMergeMode(MergeMode.AuthorityUpdate).setClientOnly(true);
        }
    }

}
