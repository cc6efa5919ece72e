package com.bririvex.plugin

import org.gradle.api.Project

class BririvexPublishPluginExtension {
    AijiamiConfig aijiamiConfig
    PgyerConfig pgyerConfig

    /**
     * Registers each config as its own project extension, named aijiami and pgyer, and keeps the
     * instances so plugin code reads what those blocks set.
     */
    BririvexPublishPluginExtension(Project project) {
        aijiamiConfig = project.extensions.create('aijiami', AijiamiConfig)
        pgyerConfig = project.extensions.create('pgyer', PgyerConfig)
    }

    @Override
    String toString() {
        return "BririvexPublishPluginExtension{" +
                "aijiamiConfig=" + aijiamiConfig +
                ", pgyerConfig=" + pgyerConfig +
                '}'
    }
}
