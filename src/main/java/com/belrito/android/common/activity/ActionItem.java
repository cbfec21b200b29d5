package com.belrito.android.common.activity;

/**
 * ActionItem is one row of a popup or context menu: a label and the id of the action it stands for.
 * The id is what click handlers read back (getId/getActionId); an item may also carry a separate
 * view id for its row (see OverflowMenuAdapter) and can be shown disabled.
 */
public class ActionItem
{
    /** Text shown in the row. */
    private final CharSequence label;

    /** Action reported when the row is chosen. */
    private final int actionId;

    /** Id given to the row view; the action id unless a view id is passed. */
    private final int id;

    /** Whether the row can be chosen. */
    private final boolean enabled;

    /** Row kind given by the callers that build overflow lists (0 = plain row). */
    private final byte kind;

    /** A plain text row; the text is its value (used by number choosers). */
    public ActionItem(CharSequence label)
    {
        this(label, 0);
    }

    public ActionItem(CharSequence label, int actionId)
    {
        this(label, actionId, (byte) 0);
    }

    public ActionItem(CharSequence label, int actionId, byte kind)
    {
        this.label = label;
        this.actionId = actionId;
        this.id = actionId;
        this.enabled = true;
        this.kind = kind;
    }

    /**
     * @param viewId - id set on the row view, so the row can be found (e.g. by accessibility tests)
     */
    public ActionItem(CharSequence label, int actionId, boolean enabled, int viewId)
    {
        this.label = label;
        this.actionId = actionId;
        this.id = viewId;
        this.enabled = enabled;
        this.kind = 0;
    }

    public CharSequence getLabel()
    {
        return label;
    }

    public CharSequence getText()
    {
        return label;
    }

    public CharSequence getTitle()
    {
        return label;
    }

    /** The row id: the action id, or the view id when one was given. */
    public int getId()
    {
        return id;
    }

    public int getActionId()
    {
        return actionId;
    }

    public int getAction()
    {
        return actionId;
    }

    public int getCommand()
    {
        return actionId;
    }

    public int getType()
    {
        return actionId;
    }

    public int getValue()
    {
        return actionId;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public byte getKind()
    {
        return kind;
    }

    @Override
    public String toString()
    {
        return String.valueOf(label);
    }
}
