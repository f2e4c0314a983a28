/*
 * Maps escrow action and status names, passed as plain strings, to the UI resources shown for
 * payment messages: labels, button texts, icons, text colors, and info titles and descriptions.
 * Most getters convert the string with App.EscrowAction.valueOf and switch on the result. A name
 * that matches no constant is caught and yields a fallback: a placeholder string, the transparent
 * color id used as an empty icon, or the primary theme color. A null name makes valueOf throw
 * NullPointerException, which is not caught. Where isSender is passed, it picks the sender or
 * receiver variant, and actionConfigs is a separate static table of who performs each action and
 * how it is shown.
 */
package la.swapit.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import la.swapit.App;
import la.swapit.R;

public class PaymentActionUtils {

    /**
     * Party involved in an action; actionConfigs uses NONE for actions with no buyer or seller in
     * that role.
     */
    public enum ActionParty {
        NONE, BUYER, SELLER
    }

    /**
     * How an action is offered. In actionConfigs only RELEASE_ITEM and RECEIVE_ITEM are MAIN, only
     * CANCEL_HOLD_SELLER is SECONDARY, and all the others are HIDDEN.
     */
    public enum ActionVisibility {
        HIDDEN, MAIN, SECONDARY
    }
    /**
     * One row of the actionConfigs table: the action, the acting party, its visibility and the
     * counterpart party. All fields are final, so a row is fixed once built.
     */
    public static class ActionConfig {
        public final App.EscrowAction action;
        public final ActionParty actor;
        public final ActionVisibility visibility;
        public final ActionParty counterpart;

        public ActionConfig(App.EscrowAction action, ActionParty actor, ActionVisibility visibility, ActionParty counterpart) {
            this.action = action;
            this.actor = actor;
            this.visibility = visibility;
            this.counterpart = counterpart;
        }
    }

    /**
     * One row per escrow action, twelve rows in all. The list from Arrays.asList is fixed-size, so
     * rows cannot be added or removed, though the static field itself is not final. Actor and
     * counterpart are equal wherever the actor is not NONE. With actor NONE, PAY still names BUYER
     * and CHARGE names SELLER as counterpart.
     */
    public static List<ActionConfig> actionConfigs = Arrays.asList(
            new ActionConfig(App.EscrowAction.RELEASE_ITEM, ActionParty.SELLER, ActionVisibility.MAIN, ActionParty.SELLER),
            new ActionConfig(App.EscrowAction.RECEIVE_ITEM, ActionParty.BUYER, ActionVisibility.MAIN, ActionParty.BUYER),
            new ActionConfig(App.EscrowAction.CANCEL_HOLD_SELLER, ActionParty.SELLER, ActionVisibility.SECONDARY, ActionParty.SELLER),
            new ActionConfig(App.EscrowAction.CANCEL_HOLD_BUYER, ActionParty.BUYER, ActionVisibility.HIDDEN, ActionParty.BUYER),
            new ActionConfig(App.EscrowAction.PAY, ActionParty.NONE, ActionVisibility.HIDDEN, ActionParty.BUYER),
            new ActionConfig(App.EscrowAction.END_HOLD_EXPIRY, ActionParty.NONE, ActionVisibility.HIDDEN, ActionParty.NONE),
            new ActionConfig(App.EscrowAction.END_PROTECTION_EXPIRY, ActionParty.NONE, ActionVisibility.HIDDEN, ActionParty.NONE),
            new ActionConfig(App.EscrowAction.CHARGE, ActionParty.NONE, ActionVisibility.HIDDEN, ActionParty.SELLER),
            new ActionConfig(App.EscrowAction.DISPUTE, ActionParty.BUYER, ActionVisibility.HIDDEN, ActionParty.BUYER),
            new ActionConfig(App.EscrowAction.CANCEL_DISPUTE, ActionParty.NONE, ActionVisibility.HIDDEN, ActionParty.NONE),
            new ActionConfig(App.EscrowAction.CHARGE_DISPUTE, ActionParty.NONE, ActionVisibility.HIDDEN, ActionParty.NONE),
            new ActionConfig(App.EscrowAction.REFUND, ActionParty.NONE, ActionVisibility.HIDDEN, ActionParty.NONE)
    );

    /**
     * Returns a distinct label for each of the twelve actions in actionConfigs. A name matching no
     * constant makes valueOf throw IllegalArgumentException and ends at the placeholder string, as
     * does any constant missing from the switch.
     */
    public static int getLabelRes(String action) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case PAY:
                    return R.string.label_payment_action_pay;
                case CANCEL_HOLD_BUYER:
                    return R.string.label_payment_action_cancel_hold_buyer;
                case CANCEL_HOLD_SELLER:
                    return R.string.label_payment_action_cancel_hold_seller;
                case END_HOLD_EXPIRY:
                    return R.string.label_payment_action_end_hold_expiry;
                case END_PROTECTION_EXPIRY:
                    return R.string.label_payment_action_end_protection_expiry;
                case RELEASE_ITEM:
                    return R.string.label_payment_action_release_item;
                case RECEIVE_ITEM:
                    return R.string.label_payment_action_receive_item;
                case CHARGE:
                    return R.string.label_payment_action_charge;
                case DISPUTE:
                    return R.string.label_payment_action_dispute;
                case CANCEL_DISPUTE:
                    return R.string.label_payment_action_cancel_dispute;
                case CHARGE_DISPUTE:
                    return R.string.label_payment_action_charge_dispute;
                case REFUND:
                    return R.string.label_payment_action_refund;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return R.string.placeholder;

    }

    /**
     * Only six actions have button text: PAY, both hold cancellations, RELEASE_ITEM, RECEIVE_ITEM
     * and DISPUTE. The release and receive buttons reuse their label strings, and everything else,
     * such as CHARGE or REFUND, returns the placeholder.
     */
    public static int getButtonRes(String action) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case PAY:
                    return R.string.btn_pay;
                case CANCEL_HOLD_BUYER:
                    return R.string.btn_payment_action_cancel_hold_buyer;
                case CANCEL_HOLD_SELLER:
                    return R.string.btn_payment_action_cancel_hold_seller;
                case RELEASE_ITEM:
                    return R.string.label_payment_action_release_item;
                case RECEIVE_ITEM:
                    return R.string.label_payment_action_receive_item;
                case DISPUTE:
                    return R.string.btn_payment_action_dispute;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return R.string.placeholder;

    }

    /**
     * For directional and check icons, isSender picks between the sender and receiver drawables.
     * The cancel, dispute and refund actions use one shared cancel icon for both sides. PAY and
     * RELEASE_ITEM share the same arrows, while RECEIVE_ITEM uses the mirrored pair; for example,
     * RECEIVE_ITEM with isSender true gives the sender right arrow.
     */
    public static int getIconRes(String action, boolean isSender) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case PAY:
                    return isSender
                            ? R.drawable.ic_message_sender_arrow_left
                            : R.drawable.ic_message_receiver_arrow_right;
                case CANCEL_HOLD_BUYER:
                    return R.drawable.ic_message_cancel;
                case CANCEL_HOLD_SELLER:
                    return R.drawable.ic_message_cancel;
                case END_HOLD_EXPIRY:
                    return isSender
                            ? R.drawable.ic_message_sender_hold_expired
                            : R.drawable.ic_message_receiver_hold_expired;
                case END_PROTECTION_EXPIRY:
                    return isSender
                    ? R.drawable.ic_message_sender_buyer_protection_expired
                    : R.drawable.ic_message_receiver_buyer_protection_expired;
                case RELEASE_ITEM:
                    return isSender
                            ? R.drawable.ic_message_sender_arrow_left
                            : R.drawable.ic_message_receiver_arrow_right;
                case RECEIVE_ITEM:
                    return isSender
                            ? R.drawable.ic_message_sender_arrow_right
                            : R.drawable.ic_message_receiver_arrow_left;
                case CHARGE:
                    return isSender
                            ? R.drawable.ic_message_sender_check
                            : R.drawable.ic_message_receiver_check;
                case DISPUTE:
                    return R.drawable.ic_message_cancel;
                case CANCEL_DISPUTE:
                    return R.drawable.ic_message_cancel;
                case CHARGE_DISPUTE:
                    return isSender
                            ? R.drawable.ic_message_sender_check
                            : R.drawable.ic_message_receiver_check;
                case REFUND:
                    return R.drawable.ic_message_cancel;
            }
        } catch (IllegalArgumentException ignored) {
        }
        // Unknown names and constants outside the switch get the transparent color resource id, so
        // the returned id is a color rather than a drawable.
        return android.R.color.transparent;
    }

    /**
     * The six cancel, hold-expiry, dispute and refund actions are shown in red. All others use the
     * primary theme color, including END_PROTECTION_EXPIRY and any unrecognized name.
     */
    public static int getTextColor(Context context, String action) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case CANCEL_HOLD_BUYER:
                case CANCEL_HOLD_SELLER:
                case END_HOLD_EXPIRY:
                case DISPUTE:
                case CANCEL_DISPUTE:
                case REFUND:
                    return ContextCompat.getColor(context, R.color.font_color_red);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return ContextCompat.getColor(context, R.color.theme_primary);
    }

    /**
     * Uses the same six-action set as getTextColor for the cancel icon. The complete-icon return
     * sits inside the try after the switch, so every other valid constant, CHARGE included, gets
     * the complete icon. Only a name that valueOf rejects reaches the final return.
     */
    public static int getStatusIconRes(String action) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case CANCEL_HOLD_BUYER:
                case CANCEL_HOLD_SELLER:
                case END_HOLD_EXPIRY:
                case DISPUTE:
                case CANCEL_DISPUTE:
                case REFUND:
                    return R.drawable.ic_payment_status_cancel;
            }
            return R.drawable.ic_payment_status_complete;
        } catch (IllegalArgumentException ignored) {
        }
        // unknown actions get no icon
        return android.R.color.transparent;
    }

    /**
     * Only five actions have a detail icon. For REFUND, isSender true gives the buyer refund icon
     * and false gives the seller one, and everything else returns the transparent color id.
     */
    public static int getStatusDetailIconRes(String action, boolean isSender) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case END_HOLD_EXPIRY:
                    return R.drawable.ic_payment_status_hold_expired;
                case END_PROTECTION_EXPIRY:
                    return R.drawable.ic_payment_status_buyer_protection_expired;
                case CANCEL_DISPUTE:
                    return R.drawable.ic_payment_status_dispute_cancel;
                case CHARGE_DISPUTE:
                    return R.drawable.ic_payment_status_dispute_charge;
                case REFUND:
                    return isSender
                            ? R.drawable.ic_payment_status_refund_buyer
                            : R.drawable.ic_payment_status_refund_seller;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return android.R.color.transparent;
    }

    /**
     * Applies the same test as isOpenState to the given string, comparing it against the CHARGED
     * and REFUNDED status names.
     */
    public static boolean isOpen(String action) {
        return isOpenState(action);
    }

    /**
     * Four actions share the refund title: both hold cancellations, END_HOLD_EXPIRY and
     * CANCEL_DISPUTE. END_PROTECTION_EXPIRY, RECEIVE_ITEM and CHARGE_DISPUTE share the
     * receive-item title, and only PAY and RELEASE_ITEM vary by isSender. CHARGE and REFUND have
     * no case and return the placeholder.
     */
    public static int getInfoTitleRes(String action, boolean isSender) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case PAY:
                    return isSender
                            ? R.string.label_payment_action_pay_info_title_buyer
                            : R.string.label_payment_action_pay_info_title_seller;
                case CANCEL_HOLD_BUYER:
                    return R.string.label_payment_action_refund_info_title;
                case CANCEL_HOLD_SELLER:
                    return R.string.label_payment_action_refund_info_title;
                case END_HOLD_EXPIRY:
                    return R.string.label_payment_action_refund_info_title;
                case END_PROTECTION_EXPIRY:
                    return R.string.label_payment_action_receive_item_info_title;
                case RELEASE_ITEM:
                    return isSender
                            ? R.string.label_payment_action_release_item_info_title_buyer
                            : R.string.label_payment_action_release_item_info_title_seller;
                case RECEIVE_ITEM:
                    return R.string.label_payment_action_receive_item_info_title;
                case DISPUTE:
                    return R.string.label_payment_action_dispute_info_title;
                case CANCEL_DISPUTE:
                    return R.string.label_payment_action_refund_info_title;
                case CHARGE_DISPUTE:
                    return R.string.label_payment_action_receive_item_info_title;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return R.string.placeholder;
    }

    /**
     * Each listed action has a buyer text and a seller text, and isSender true selects the buyer
     * one. CHARGE and REFUND have no case and fall back to the placeholder.
     */
    public static int getInfoDescriptionRes(String action, boolean isSender) {
        try {
            App.EscrowAction escrowAction = App.EscrowAction.valueOf(action);
            switch (escrowAction) {
                case PAY:
                    return isSender
                            ? R.string.label_payment_action_pay_info_description_buyer
                            : R.string.label_payment_action_pay_info_description_seller;
                case CANCEL_HOLD_BUYER:
                    return isSender
                            ? R.string.label_payment_action_cancel_hold_buyer_info_description_buyer
                            : R.string.label_payment_action_cancel_hold_buyer_info_description_seller;
                case CANCEL_HOLD_SELLER:
                    return isSender
                            ? R.string.label_payment_action_cancel_hold_seller_info_description_buyer
                            : R.string.label_payment_action_cancel_hold_seller_info_description_seller;

                case END_HOLD_EXPIRY:
                    return isSender
                            ? R.string.label_payment_action_end_hold_expiry_info_description_buyer
                            : R.string.label_payment_action_end_hold_expiry_info_description_seller;

                case END_PROTECTION_EXPIRY:
                    return isSender
                    ? R.string.label_payment_action_end_protection_expiry_info_description_buyer
                    : R.string.label_payment_action_end_protection_expiry_info_description_seller;

                case RELEASE_ITEM:
                    return isSender
                            ? R.string.label_payment_action_release_item_info_description_buyer
                            : R.string.label_payment_action_release_item_info_description_seller;
                case RECEIVE_ITEM:
                    return isSender
                            ? R.string.label_payment_action_receive_item_info_description_buyer
                            : R.string.label_payment_action_receive_item_info_description_seller;
                case DISPUTE:
                    return isSender
                            ? R.string.label_payment_action_dispute_info_description_buyer
                            : R.string.label_payment_action_dispute_info_description_seller;
                case CANCEL_DISPUTE:
                    return isSender
                            ? R.string.label_payment_action_cancel_dispute_info_description_buyer
                            : R.string.label_payment_action_cancel_dispute_info_description_seller;
                case CHARGE_DISPUTE:
                    return isSender
                            ? R.string.label_payment_action_charge_dispute_info_description_buyer
                            : R.string.label_payment_action_charge_dispute_info_description_seller;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return R.string.placeholder;
    }

    /**
     * && binds tighter than ||, so the test reads (PAY and not sender) or (RELEASE_ITEM and
     * sender). PAY seen by the receiver, or RELEASE_ITEM seen by the sender, gets the
     * action-required icon. Every other case gets the notice icon, including a null action, since
     * comparing through name().equals never dereferences the argument.
     */
    public static int getNoticeIconRes(String action, boolean isSender) {
        if (App.EscrowAction.PAY.name().equals(action) && !isSender
                || App.EscrowAction.RELEASE_ITEM.name().equals(action) && isSender) {
            return R.drawable.ic_payment_status_action_required;
        }
        return R.drawable.ic_payment_status_action_notice;
    }

    /**
     * Only the exact CHARGED and REFUNDED names count as closed, and null or any other value is
     * treated as open. For example, "REFUNDED" gives false and "refunded" gives true.
     */
    public static boolean isOpenState(String state) {
        return !App.EscrowStatus.CHARGED.name().equals(state)
                && !App.EscrowStatus.REFUNDED.name().equals(state);
    }

}
