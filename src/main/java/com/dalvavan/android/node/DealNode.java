/*
 * Decides whether a deal node can be redeemed now. The decision uses whether the deal is happening
 * now, a reuse interval in days and a stored last-use timestamp. getRedemptionStatus drives both
 * the button built by getDealButtonView and the click handler redeem. getTooSoonMessage turns the
 * time left before reuse into localized day, hour and minute text. Redeeming writes the current
 * time as the last use both on the node and through BarzDbAdapter.setLocalValue, so later status
 * checks include that redemption.
 */
package com.dalvavan.android.node;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.HashMap;

public class DealNode extends Node {

    /**
     * Milliseconds per day: 86,400,000. The next two constants give milliseconds per hour
     * (3,600,000) and per minute (60,000).
     */
    final private long DAYS_TO_MS_CONSTANT = 24 * 60 * 1000 * 60;
    final private long HOURS_TO_MS_CONSTANT = 60 * 1000 * 60;
    final private long MINUTES_TO_MS_CONSTANT = 60 * 1000;

    public enum DEAL_REDEMPTION_STATUS {
        CAN_BE_REDEEMED,
        HAS_EXPIRED,
        TOO_SOON,
        ERROR
    }

    public DealNode(Cursor cursor) {
        super(cursor);
    }

    public DealNode(String rawJson) {
        super(rawJson);
    }

    public DealNode(HashMap<String, Object> map) {
        super(map);
    }

    /**
    * Time of the last redemption of this deal
    * @return timestamp in milliseconds, or 0 if none is stored
      */
    protected long getDealLastUse() {
        String lastUse = getValue(NodeKeys.NODE_KEY.DEAL_LAST_USE);
        if (Strings.isEmpty(lastUse)) {
            return 0;
        }
        // Long.valueOf throws NumberFormatException if the stored value is not a decimal number.
        return Long.valueOf(lastUse);
    }

    public DEAL_REDEMPTION_STATUS getRedemptionStatus() {
        DEAL_REDEMPTION_STATUS redemptionStatus;
        if (Dates.isHappeningNow(this)) {
            // "0" is passed as the fallback for a missing interval. Integer.valueOf still throws
            // on a non-numeric value.
            int daysBetweenReuse = Integer.valueOf(getValue(NodeKeys.NODE_KEY.DAYS_BETWEEN_REUSE, "0"));

            // If this deal is always redeemable
            if (daysBetweenReuse <= 0) {
                redemptionStatus = DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED;
            } else {
                // If the lastUse + daysBetweenReuse constant (in milliseconds) is less than now, it can be redeemed
                long lastUse = getDealLastUse();
                if (lastUse > 0) {
                    // The int interval is multiplied by a long constant, so the product is
                    // computed in long. For example, with 7 days the deal is redeemable once now
                    // is later than lastUse + 604,800,000.
                    if (lastUse + (daysBetweenReuse * DAYS_TO_MS_CONSTANT) < System.currentTimeMillis()) {
                        redemptionStatus = DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED;
                    } else {
                        redemptionStatus = DEAL_REDEMPTION_STATUS.TOO_SOON;
                    }
                } else {
                    // A deal that has never been used can be redeemed even when an interval is
                    // set.
                    redemptionStatus = DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED;
                }
            }
        } else {
            // Outside the deal's time window the status is expired, whatever the last use was.
            redemptionStatus = DEAL_REDEMPTION_STATUS.HAS_EXPIRED;
        }

        return redemptionStatus;
    }

    public String getTooSoonMessage(Context context) {
        long currentTime = System.currentTimeMillis();
        long lastUse = getDealLastUse();
        // Unlike getRedemptionStatus, no fallback is given here, so DAYS_BETWEEN_REUSE must hold a
        // numeric value.
        long daysBetweenReuse = Integer.valueOf(getValue(NodeKeys.NODE_KEY.DAYS_BETWEEN_REUSE));
        long reusableAt = lastUse + (daysBetweenReuse * DAYS_TO_MS_CONSTANT);

        long reuseCountdown = (currentTime - reusableAt);
        // While the status is TOO_SOON, reusableAt is in the future, so the difference is negative
        // and abs makes it the time still to wait.
        reuseCountdown = Math.abs(reuseCountdown);
        // For example, 106,200,000 ms splits into 1 day, then 19,800,000 ms gives 5 hours, then
        // 1,800,000 ms gives 30 minutes.
        int daysRemaining = (int) (reuseCountdown/DAYS_TO_MS_CONSTANT);
        long leftoverTime = (reuseCountdown - (daysRemaining * DAYS_TO_MS_CONSTANT));
        int hoursRemaining = (int) (leftoverTime/HOURS_TO_MS_CONSTANT);
        leftoverTime -= (hoursRemaining * HOURS_TO_MS_CONSTANT);
        int minutesRemaining = (int) (leftoverTime/MINUTES_TO_MS_CONSTANT);

        String message;

        // Only the largest unit is shown, with one exception: between 1 and 3 hours, hours and
        // minutes are both shown. Under an hour, minutes alone are shown, which can be 0.
        if (daysRemaining > 0) {
            message = context.getResources().getQuantityString(R.plurals.deal_day, daysRemaining, daysRemaining);
            message = context.getString(R.string.deal_redeemed_too_soon, message);
        } else if (hoursRemaining > 3) {
            message = context.getResources().getQuantityString(R.plurals.deal_hour, hoursRemaining, hoursRemaining);
            message = context.getString(R.string.deal_redeemed_too_soon, message );
        } else if (hoursRemaining <= 3 && hoursRemaining > 0) {
            message = context.getResources().getQuantityString(R.plurals.deal_hour, hoursRemaining, hoursRemaining);
            message += " " + context.getResources().getString(R.string.and) + " ";
            message += context.getResources().getQuantityString(R.plurals.deal_minute, minutesRemaining, minutesRemaining);
            message = context.getString(R.string.deal_redeemed_too_soon, message);
        } else {
            message = context.getResources().getQuantityString(R.plurals.deal_minute, minutesRemaining, minutesRemaining);
            message = context.getString(R.string.deal_redeemed_too_soon, message);
        }

        return message;
    }

    @Override
    public View getDetailView(Context context, Fragment fragment, ViewGroup viewGroup, View.OnClickListener onClickListener) {
        // Sections are added to viewGroup in this order. Every section but the last three is
        // followed by a horizontal rule.
        getDetailViewHeader(context, viewGroup, onClickListener, true);
        getTitleHeader(context, viewGroup, onClickListener, true);
        getSmallActionButtons(context, viewGroup, onClickListener, true);
        getTimeView(context, viewGroup, true);
        getStaticMapView(context, viewGroup, onClickListener, true);
        getDealButtonView(context, viewGroup, true);
        getBodyView(context, viewGroup, true);
        getPriceView(context, viewGroup, true);
        getSocialButtonsView(context, onClickListener, viewGroup, true);
        getTwitterView(context, onClickListener, viewGroup, false);
        getMightAlsoLike(context, onClickListener, viewGroup, false);
        getRawJsonView(context, viewGroup);

        if (viewGroup != null) {
            viewGroup.setBackgroundColor(Color.WHITE);
        }

        return viewGroup;
    }

    public View getDealButtonView(final Context context, ViewGroup viewGroup, boolean addHorizontalRule) {

        // Outside the deal's time window, no button is built, nothing is added and null is
        // returned.
        if (!Dates.isHappeningNow(this)) {
            return null;
        }

        View view = RelativeLayout.inflate(context, R.layout.node_deal_redeem_button, null);
        TextView redeemableEvery = view.findViewById(R.id.redeemable_every);
        redeemableEvery.setTextColor(UI.getMainAppColor());

        String daysBetweenReuse = getValue(NodeKeys.NODE_KEY.DAYS_BETWEEN_REUSE);
        // A missing interval counts as 0 when choosing the plural text.
        int numDays = Strings.isNotEmpty(daysBetweenReuse) ? Integer.valueOf(daysBetweenReuse) : 0;
        String dealAgainEvery = context.getResources().getQuantityString(R.plurals.redeemable_every, numDays, numDays);

        TextView redeemNow = view.findViewById(R.id.redeem_now);
        redeemNow.setTextColor(UI.getMainAppColor());
        redeemNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is checked again when the button is clicked, not taken from when the
                // view was built.
                redeem(context, (TextView) v);
            }
        });

        DEAL_REDEMPTION_STATUS redemptionStatus = getRedemptionStatus();
        // When the deal cannot be redeemed and has a last use whose date formats to non-empty
        // text, the button text is replaced with the date of the last redemption.
        if (redemptionStatus != DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED) {
            long lastUse = getDealLastUse();
            if (lastUse > 0) {
                String lastUseDate = Dates.getDateFromTimestamp(lastUse);
                if (Strings.isNotEmpty(lastUseDate)) {
                    redeemNow.setText(context.getString(R.string.deal_redeemed_when, lastUseDate));
                }
            }
        }

        redeemableEvery.setText(dealAgainEvery);

        if (viewGroup != null) {
            viewGroup.addView(view);
            if (addHorizontalRule) viewGroup.addView(getHorizontalRule(context));
        }
        return view;
    }

    /**
     * Records now as the deal's last use when it can be redeemed; when it is too soon, a dialog
     * says how long is left.
     */
    private void redeem(Context context, TextView redeemNow) {
        final DEAL_REDEMPTION_STATUS redemptionStatus = getRedemptionStatus();
        if (redemptionStatus == DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED) {
            final long now = System.currentTimeMillis();
            // The last use is stored both on this node and in the local database, so the next
            // status check sees it.
            setValue(NodeKeys.NODE_KEY.DEAL_LAST_USE, now);
            BarzDbAdapter.setLocalValue(context, getNodeId(), NodeKeys.NODE_KEY.DEAL_LAST_USE, now);
            redeemNow.setText(context.getString(R.string.deal_redeemed_when, Dates.getDateFromTimestamp(now)));
        } else if (redemptionStatus == DEAL_REDEMPTION_STATUS.TOO_SOON) {
            // No action is taken for any status other than CAN_BE_REDEEMED and TOO_SOON.
            DialogManager.show(new AlertDialog.Builder(context).setMessage(getTooSoonMessage(context))
                    .setPositiveButton(R.string.ok, null), true);
        }
    }
}
