package com.pelmezo.ktv.parsehandler;

/**
 * Reads the count of GetLatelyVoucherCount (the coupons added yesterday): <Result>3</Result>.
 */
public class IsHasNewCoupon extends IsHasNewKTV {
}
