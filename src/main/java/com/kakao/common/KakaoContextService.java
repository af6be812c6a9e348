/*
 * A process-wide holder for a configuration and phase info, reached through getInstance or built
 * directly with both values. The one-argument initialize fills in only the values that are still
 * null, so repeated calls keep the first ones.
 */
package com.kakao.common;

import android.content.Context;

public class KakaoContextService {

    private IConfiguration configuration;

    private PhaseInfo phaseInfo;


    public IConfiguration getAppConfiguration() {
        return configuration;
    }

    /**
     * A null argument is ignored, so the current phase info is kept.
     */
    public void setPhaseInfo(PhaseInfo phase) {
        if(phase != null) {
            this.phaseInfo = phase;
        }
    }


    public PhaseInfo phaseInfo() {
        return phaseInfo;
    }



    public synchronized void initialize(Context context) {
        if (this.configuration == null) {
            this.configuration = IConfiguration.Factory.createConfiguration(context);
        }
        if (this.phaseInfo == null) {
            this.phaseInfo = new DefaultPhaseInfo(context);
        }
    }

    /**
     * Unlike setPhaseInfo, this assigns the argument even when it is null.
     */
    public synchronized void initialize(Context context, PhaseInfo phaseInfo) {
        if (this.configuration == null) {
            this.configuration = IConfiguration.Factory.createConfiguration(context);
        }
        this.phaseInfo = phaseInfo;
    }


    public KakaoContextService(IConfiguration configuration, PhaseInfo phaseInfo) {
        this.configuration = configuration;
        this.phaseInfo = phaseInfo;
    }

    private KakaoContextService() {
        // Do nothing
    }

    private static KakaoContextService instance;

    /**
     * Lazy creation under the class lock yields one shared instance whose fields stay null until
     * initialize or setPhaseInfo runs.
     */
    public static synchronized KakaoContextService getInstance() {
        if(instance == null) {
            instance = new KakaoContextService();
        }
        return instance;
    }
}
