package com.albeto.sdk.internalimpl;

import sdk.network.manager.PartnerApiManager;

/**
 * Provider for Partner API services.
 */
public final class PartnerApiProvider {
    
    /**
     * Gets the Partner API manager instance, creating it on first use.
     *
     * @return PartnerApiManager Partner API manager instance
     */
    public final PartnerApiManager getPartnerApiManager() {
        // The second read inside the lock stops two threads that both saw null from each creating
        // a manager.
        PartnerApiManager result = PartnerApiManager.instance;
        if (result == null) {
            synchronized(this) {
                result = PartnerApiManager.instance;
                if (result == null) {
                    result = new PartnerApiManager();
                    PartnerApiManager.instance = result;
                }
            }
        }
        return result;
    }


}
