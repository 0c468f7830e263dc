package com.pridedor.project.config;

/**
 * The plug-in's configuration of one project; it holds no setting that the plug-in reads.
 */
public class ProjectConfig {
}
