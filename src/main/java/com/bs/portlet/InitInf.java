/*
 * Lifecycle callbacks: configuration from a ResourceBundle, then initialization, then shutdown.
 */
package com.bs.portlet;

import java.util.ResourceBundle;

public interface InitInf {
    public abstract void OnConf(ResourceBundle conf);
    public abstract void OnInit();
    public abstract void OnExit();
}
