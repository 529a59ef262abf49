package com.evvazo.android.betdaqplus.Classes;

/**
 * A position and velocity moved on by onUpdate, with limits that the position is pulled back to.
 */
public abstract class Dynamics {
    protected float mPosition;
    protected float mVelocity;
    protected float mMaxPosition = Float.MAX_VALUE;
    protected float mMinPosition = -Float.MAX_VALUE;
    protected long mLastTime = 0;

    public void setState(float position, float velocity, long now) {
        mVelocity = velocity;
        mPosition = position;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    public void update(long now) {
        int dt = (int) (now - mLastTime);
        onUpdate(dt);
        mLastTime = now;
    }

    /**
     * The signed distance from the position back to the nearest limit, 0 within the limits.
     */
    protected float getDistanceToLimit() {
        float distanceToLimit = 0;
        if (mPosition > mMaxPosition) {
            distanceToLimit = mMaxPosition - mPosition;
        } else if (mPosition < mMinPosition) {
            distanceToLimit = mMinPosition - mPosition;
        }
        return distanceToLimit;
    }

    protected abstract void onUpdate(int dt);
}
