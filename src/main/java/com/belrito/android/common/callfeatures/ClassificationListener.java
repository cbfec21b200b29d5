package com.belrito.android.common.callfeatures;

/**
 * Told about the security classification of the calls.
 */
public interface ClassificationListener {

    /**
     * @param level the classification level now in force
     */
    void onSecurityLevelChanged(String level);

    void onSecurityLevelChangeFailed();

    /** The allowed levels were (re)announced: classification is in use. */
    void onClassificationUpdated();

    /** Classification is no longer in use. */
    void onClassificationDisabled();
}
