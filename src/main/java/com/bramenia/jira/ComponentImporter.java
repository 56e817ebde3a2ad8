/*
 * Spring component that receives Jira's PermissionManager through its @ComponentImport-annotated
 * constructor and keeps it in a field.
 */
package com.bramenia.jira;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name rather than the default one derived from the class name.
 */
@Component("myComponentImporter")
public class ComponentImporter {

    private PermissionManager permissionMgr;

    @Autowired
    public ComponentImporter(@ComponentImport PermissionManager permissionManager) {
        this.permissionMgr = permissionManager;
    }
}
