// Stand-in for the uni-app runtime: a module that the host creates for a page and destroys with it.
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule {
    public UniSDKInstance mUniSDKInstance;

    public abstract void destroy();
}
