/*
 * Carries one bump template, fixed at construction, together with the term and pin template chosen
 * for it; both start null until a setter is called.
 */
package com.velvevik.orbit.bump;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;

public class BumpSelectedInfo
{
    private final DeviceTemplate mBumpDevT;

    /**
     * Set by the chooser dialog's combo listener.
     */
    private Term mTerm;

    private PinTemplate mPinT;

    public BumpSelectedInfo(DeviceTemplate bumpDevT)
    {
        mBumpDevT = bumpDevT;
    }

    public DeviceTemplate getBumpDevT()
    {
        return mBumpDevT;
    }

    public Term getTerm()
    {
        return mTerm;
    }

    public void setTerm(Term term)
    {
        mTerm = term;
    }

    public PinTemplate getPinT()
    {
        return mPinT;
    }

    public void setPinT(PinTemplate pinT)
    {
        mPinT = pinT;
    }
}
