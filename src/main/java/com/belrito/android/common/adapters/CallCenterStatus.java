package com.belrito.android.common.adapters;

/**
 * A call centre agent state offered in the status spinner: the state name sent to the server
 * ("Sign-In", "Available", ...), its label and an explanatory text (string ids).
 */
public final class CallCenterStatus
{
    private final String name;
    private final int label;
    private final int description;

    public CallCenterStatus(String name, int label, int description)
    {
        this.name = name;
        this.label = label;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public int getLabel()
    {
        return label;
    }

    public int getDescription()
    {
        return description;
    }
}
