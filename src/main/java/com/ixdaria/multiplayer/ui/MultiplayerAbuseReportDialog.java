/*
 * Shows a modal dialog for reporting another player: the user picks an abuse category, writes
 * extra text, and sends the report. The constructor stores the reported player and the chat-mode
 * flag, then setupAbuseReportDialog requests the account, chat and UI-delegate services, inflates
 * the layout and wires the listeners. Changing the category and editing the text both lead to
 * updateSendEnabled. That method reads the checked segment and the text field again on each call
 * rather than caching them. Sending collects the recent chat lines, submits them through the
 * account service, and closes the dialog without waiting for the result.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.PlayerInfo;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiplayerAbuseReportDialog extends GameDialog {
    AccountService accountService;

    MultiplayerUiDelegate<?> multiplayerUIDelegate;

    ChatController chatController;

    PlayerInfo reportedPlayerInfo;
    boolean limitedChat;

    public MultiplayerAbuseReportDialog(Context context, PlayerInfo reportedPlayerInfo, boolean limitedChat) {
        super(context);

        this.reportedPlayerInfo = reportedPlayerInfo;
        this.limitedChat = limitedChat;

        setupAbuseReportDialog();
    }

    private void setupAbuseReportDialog() {
        // The send handler below reads these three services through their fields, so the requests
        // are made before any listener is attached.
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "ChatController", "chatController");

        setCanceledOnTouchOutside(false);

        setContentView(R.layout.multiplayer_abuse_report_dialog);

        SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmentedGroupAbuseType);
        // In limited-chat mode the first segment is removed and the player-name option is
        // preselected. The background is then refreshed so the segmented control is drawn for the
        // buttons that remain.
        if (limitedChat) {
            segmentedGroup.removeViewAt(0);
            segmentedGroup.check(R.id.radioButtonPlayerName);
            segmentedGroup.updateBackground();
        }

        // Any change of category recomputes both the hint and whether sending is allowed.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                selectedAbuseType();
            }
        });

        GameButton cancelButton = (GameButton)findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });

        GameButton sendReportButton = (GameButton)findViewById(R.id.buttonSendReport);
        sendReportButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                List<String> messages = chatController.getRecentMessages();
                // messagesString stays null when there are no recent messages, so an empty history
                // is sent as null rather than as an empty string.
                String messagesString = null;
                if (messages.size() > 0) {
                    messagesString = StringUtils.join(messages, "\n");
                }

                // The additional info is null when the field is empty, so an empty field and text
                // that was never entered look the same to the account service.
                accountService.submitAbuseReport(
                        reportedPlayerInfo.getUserId(),
                        getSelectedAbuseTypeName(),
                        getAdditionalInfoText(),
                        messagesString,
                        new SuccessCompletionHandler() {
                            @Override
                            public void onCompleted(boolean success) {
                                // A failed submit produces no message; only success shows the
                                // thank-you alert.
                                if (success) {
                                    // The alert goes through the UI delegate, not this dialog,
                                    // because the dialog has usually been dismissed by the time
                                    // the completion runs.
                                    multiplayerUIDelegate.displayAlert(
                                            "Thank you for reporting abuse!",
                                            "We're sorry you had this experience. Your report will be handled promptly.");
                                }
                            }
                        }
                );

                // Dismissal happens right after the request is issued, not in the completion
                // handler.
                dismiss();
            }
        });

        EditText editText = (EditText)findViewById(R.id.editTextAdditionalInfo);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendEnabled();
            }
        });

        // The listeners fire only on changes, so the hint and button state are set once here for
        // the initial selection.
        updatePlaceholderText();
        updateSendEnabled();

        TextView reportedPlayerNameTextView = (TextView)findViewById(R.id.textViewReportedPlayerName);
        reportedPlayerNameTextView.setText(reportedPlayerInfo.getName());
    }

    private void selectedAbuseType() {
        updatePlaceholderText();
        updateSendEnabled();
    }

    private boolean isAdditionalInfoRequired() {
        // "Other" is also the fallback in getSelectedAbuseTypeName when nothing is checked, so an
        // empty selection requires text too.
        return getSelectedAbuseTypeName().equals("Other");
    }

    private void updateSendEnabled() {
        GameButton sendReportButton = (GameButton)findViewById(R.id.buttonSendReport);
        // Sending is allowed unless the category is "Other" with an empty field. For example, with
        // "Other" checked and no text, getAdditionalInfoText gives null and the button is
        // disabled; typing one character enables it.
        sendReportButton.setEnabled(!isAdditionalInfoRequired() || getAdditionalInfoText() != null);
    }

    /**
     * Maps the checked segment to the category string placed in the report. Any id other than the
     * chat or player-name button, including none checked (-1), gives "Other".
     */
    private String getSelectedAbuseTypeName() {
        SegmentedGroup segmentedGroup = (SegmentedGroup)findViewById(R.id.segmentedGroupAbuseType);
        if (segmentedGroup.getCheckedRadioButtonId() == R.id.radioButtonChat) {
            return "Chat";
        } else if (segmentedGroup.getCheckedRadioButtonId() == R.id.radioButtonPlayerName) {
            return "DisplayName";
        }

        return "Other";
    }

    private String getAdditionalInfoText() {
        EditText editText = (EditText)findViewById(R.id.editTextAdditionalInfo);
        String text = editText.getText().toString();
        // Only zero length counts as empty, so text made only of spaces still counts as present
        // and enables sending for "Other".
        if (text.length() > 0) {
            return text;
        }

        return null;
    }

    private void updatePlaceholderText() {
        EditText editText = (EditText)findViewById(R.id.editTextAdditionalInfo);
        // The hint follows the same rule as updateSendEnabled, so "Required" appears exactly when
        // empty text disables sending.
        if (isAdditionalInfoRequired()) {
            editText.setHint("Additional Information (Required)");
        } else {
            editText.setHint("Additional Information (Optional)");
        }
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setChatController(ChatController chatController) {
        this.chatController = chatController;
    }
}
