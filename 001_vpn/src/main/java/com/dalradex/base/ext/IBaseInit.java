package com.dalradex.base.ext;

import android.app.Application;

/**
 * Start-up hook of the host app's base framework: the framework calls each module's hooks when the
 * application starts.
 */
public interface IBaseInit {

    boolean onInitLow(Application app);

    boolean onInitSpeed(Application app);
}
