/*
 * Shows the multiplayer chat overlay: a message list, a free-text field, a row of canned-phrase
 * buttons and a toggle that turns chat on or off. Outgoing text goes through sendMessage to the
 * ChatController, and incoming lists arrive through the chatMessagesDidUpdate notification into
 * ChatMessagesAdapter. While matchmaking, a limited layout hides the message list, closes the chat
 * after each phrase and caps phrases per hand. The cap, a cooldown flag and the currently resumed
 * fragment live in one static ChatFragmentPersistentState, so limits survive fragment recreation.
 * Delayed re-enables and hand resets reach only the fragment that onResume registered there.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatFragment extends Fragment {

    /**
     * Posted with this fragment as sender from onPause and onResume, so observers can track
     * whether chat is on screen.
     */
    public static final String ChatFragmentDidPauseNotification = "ChatFragmentDidPauseNotification";
    public static final String ChatFragmentDidResumeNotification = "ChatFragmentDidResumeNotification";

    private static final String MultiplayerChatPhrasesKey = "MultiplayerChatPhrases";
    private static final String MultiplayerChatCannedPhraseDeactiveSeconds = "MultiplayerChatCannedPhraseDeactiveSeconds";
    private static final String MultiplayerChatCannedPhraseLimitPerHand = "MultiplayerChatCannedPhraseLimitPerHand";

    AppConfig appConfig;
    AccountService accountService;
    MultiplayerState multiplayerState;
    ChatController chatController;
    NotificationCenter notificationCenter;

    ChatMessagesAdapter chatMessagesAdapter;
    boolean needsAnimateIn;

    // Static state that persists across recreation of this fragment.
    private static ChatFragmentPersistentState chatFragmentState = new ChatFragmentPersistentState();

    /**
     * The injected fields are used right after the injection requests, so those requests must fill
     * them before the constructor goes on. The message observer added here is removed in
     * onDestroy.
     */
    public ChatFragment() {
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "ChatController", "chatController");
        notificationCenter.addObserver(this, "chatMessagesDidUpdate", "ChatMessagesDidUpdateNotification");

        // These defaults apply only where the config holds no value: six phrases, a 5 second
        // cooldown after a phrase, and at most 3 phrases per hand in the limited interface.
        appConfig.registerDefaultValue(MultiplayerChatPhrasesKey, Arrays.asList("Good Luck", "Let's Go!", "Nice One!", "Ouch.", "No Way!", "Good Game"));
        appConfig.registerDefaultValue(MultiplayerChatCannedPhraseDeactiveSeconds, 5);
        appConfig.registerDefaultValue(MultiplayerChatCannedPhraseLimitPerHand, 3);

        this.chatMessagesAdapter = new ChatMessagesAdapter();
        this.needsAnimateIn = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Buttons are matched to phrases by index; if the layout has more phrase buttons than
        // phrases, the extra buttons are hidden with GONE, so they take no space.
        final List<String> chatPhrases = (List<String>)appConfig.getObject(MultiplayerChatPhrasesKey);
        final List<GameButton> cannedMessageButtons = getPhraseButtons();
        for (int i = 0 ; i < cannedMessageButtons.size() ; ++i) {
            final GameButton button = cannedMessageButtons.get(i);
            if (i < chatPhrases.size()) {
                button.setVisibility(View.VISIBLE);
                button.setText(chatPhrases.get(i));
            } else {
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // sendMessageFromButton ignores disabled buttons, and hiding the chat only
                    // applies to the matchmaking layout. The host activity is cast to
                    // ChatActivity.
                    sendMessageFromButton(button);
                    if (showLimitedChatInterface()) {
                        ChatActivity chatActivity = (ChatActivity)getActivity();
                        if (chatActivity != null) {
                            chatActivity.hideChat();
                        }
                    }
                }
            });
        }

        final ListView listViewMessages = (ListView)view.findViewById(R.id.listViewMessages);
        listViewMessages.setAdapter(chatMessagesAdapter);

        final EditText messageEditText = (EditText)view.findViewById(R.id.editTextMessage);
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is handled. Empty text still clears the field and hides
                // the keyboard but returns false; true is returned only when a message was sent.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    boolean sendMessage = false;
                    if (v.getText().length() > 0) {
                        sendMessage(v.getText().toString());
                        sendMessage = true;
                    }
                    messageEditText.setText("");
                    messageEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                    return sendMessage;
                }
                return false;
            }
        });

        GameButton enabledButton = (GameButton)getView().findViewById(R.id.buttonEnableChat);
        enabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling rebuilds every enabled-dependent control: the text field, the phrase
                // buttons, the message list and this button's label.
                chatController.setChatEnabled(!chatController.isChatEnabled());
                updateEnabledViewState();
            }
        });
        updateEnabledViewState();

        updateViewForLimitedInterface(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        chatFragmentState.currentChatFragment = this;
        notificationCenter.postNotification(ChatFragmentDidResumeNotification, this, null);

        // Set by animateIn when it is called before the fragment has an activity, so the slide
        // runs once the fragment resumes.
        if (needsAnimateIn) {
            performAnimateIn();
        }
        updateViewForLimitedInterface(getView());
    }

    /**
     * The limited interface is transparent and not clickable, so touches outside its buttons are
     * not consumed by its root. It also hides the message list (INVISIBLE keeps its space), gives
     * the phrase row its own background and removes the toggle button.
     */
    private void updateViewForLimitedInterface(View view) {
        boolean limitedInterface = showLimitedChatInterface();
        view.setClickable(!limitedInterface);
        view.setBackgroundColor(limitedInterface ? Color.TRANSPARENT : getResources().getColor(R.color.multiplayer_game_options_overlay_background));

        View messagesLayout = view.findViewById(R.id.layoutMessages);
        messagesLayout.setVisibility(limitedInterface ? View.INVISIBLE : View.VISIBLE);

        View phraseButtonLayout = view.findViewById(R.id.layoutCannedButtons);
        phraseButtonLayout.setBackgroundResource(limitedInterface ? R.drawable.chat_canned_buttons_background : 0);

        View enableChatButton = view.findViewById(R.id.buttonEnableChat);
        enableChatButton.setVisibility(limitedInterface ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only clears the shared reference if it still points here, so a newer fragment that
        // resumed first is not unregistered.
        if (chatFragmentState.currentChatFragment == this) {
            chatFragmentState.currentChatFragment = null;
        }
        notificationCenter.postNotification(ChatFragmentDidPauseNotification, this, null);
    }

    @Override
    public void onDestroy() {
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }

    public void animateIn() {
        // If the fragment isn't attached yet, the animation is performed on the next onResume().
        needsAnimateIn = true;
        // Without an activity there is no view yet; needsAnimateIn stays true, and onResume runs
        // the slide later.
        if (getActivity() != null) {
            performAnimateIn();
        }
    }

    protected void performAnimateIn() {
        // Clearing the flag first makes the slide run at most once per request.
        needsAnimateIn = false;
        if (getView() != null) {
            Animation animation;
            View contentView = getView().findViewById(R.id.layoutContent);
            // Limited layout: slides in from 150dp to the right over 250 ms. Full layout: slides
            // in from one full parent width to the right over 500 ms. Both decelerate into place.
            if (showLimitedChatInterface()) {
                animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, AndroidUtils.convertDpToPixel(150),
                        TranslateAnimation.RELATIVE_TO_PARENT, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(250);
            } else {
                animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(500);
            }
            animation.setInterpolator(new DecelerateInterpolator());
            contentView.setAnimation(animation);
            animation.startNow();
        }
    }

    public void animateOut() {
        if (getView() != null) {
            Animation animation;
            View contentView = getView().findViewById(R.id.layoutContent);
            // Mirrors performAnimateIn: ends 150dp or one parent width to the right, accelerating
            // out. Nothing here hides or removes the view afterwards.
            if (showLimitedChatInterface()) {
                animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.ABSOLUTE, AndroidUtils.convertDpToPixel(150),
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(250);
            } else {
                animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_PARENT, 1f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(500);
            }
            animation.setInterpolator(new AccelerateInterpolator());
            contentView.setAnimation(animation);
            animation.startNow();
        }
    }

    protected boolean showLimitedChatInterface() {
        return multiplayerState.isMatchmaking();
    }

    protected void updateEnabledViewState() {

        if (getView() == null) {
            return;
        }
        // When chat is off the adapter gets an empty list, so the history disappears; turning chat
        // back on reloads the messages from the controller.
        boolean enabled = chatController.isChatEnabled();

        updateEnabledStateForPhraseButtons();

        EditText messageEditText = (EditText)getView().findViewById(R.id.editTextMessage);
        messageEditText.setEnabled(enabled);
        messageEditText.setHint(enabled ? "Tap here to send message" : "Chat turned off");

        if (enabled) {
            this.chatMessagesAdapter.setMessages(chatController.getMessages());
        } else {
            this.chatMessagesAdapter.setMessages(new ArrayList<ChatMessage>());
        }

        GameButton button = (GameButton)getView().findViewById(R.id.buttonEnableChat);
        button.setText(enabled ? "Turn Off Chat" : "Turn On Chat");
    }

    protected List<GameButton> getPhraseButtons() {
        GameButton enabledButton = (GameButton)getView().findViewById(R.id.buttonEnableChat);
        List<GameButton> phraseButtons = new ArrayList<>();
        ViewGroup buttonContainer = (ViewGroup)getView().findViewById(R.id.layoutCannedButtons);
        // Every child of the canned-button container is treated as a GameButton; the toggle button
        // is in the same container and is skipped.
        for (int i = 0 ; i < buttonContainer.getChildCount() ; ++i) {
            GameButton button = (GameButton)buttonContainer.getChildAt(i);
            // Toggle chat button.
            if (button == enabledButton) {
                continue;
            }
            phraseButtons.add(button);
        }
        return phraseButtons;
    }

    protected void updateEnabledStateForPhraseButtons() {

        View view = getView();
        if (view == null) {
            return;
        }
        List<GameButton> phraseButtons = getPhraseButtons();
        for (GameButton button : phraseButtons) {
            // A button is enabled only if the cooldown is over and chat is on. In the limited
            // interface the phrases sent this hand must also be under the limit: with the default
            // limit of 3, a fourth phrase is blocked until the count is reset. The full interface
            // ignores the count.
            button.setEnabled(chatFragmentState.phraseButtonsEnabled &&
                    chatController.isChatEnabled() &&
                    (!showLimitedChatInterface() ||
                            (chatFragmentState.currentHandCannedPhraseCount < appConfig.getInteger(MultiplayerChatCannedPhraseLimitPerHand))));
        }
    }

    protected void sendMessageFromButton(GameButton button) {
        // Guards against clicks that arrive while a button is disabled.
        if (!button.isEnabled()) {
            return;
        }
        // The cooldown flag is static, so sending one phrase disables every phrase button,
        // including those of later fragment instances.
        chatFragmentState.phraseButtonsEnabled = false;
        updateEnabledStateForPhraseButtons();
        sendMessage(((GameButton)(button)).getText().toString());

        // The per-hand count goes up even outside the limited interface, so it already holds a
        // value if matchmaking starts.
        chatFragmentState.currentHandCannedPhraseCount++;
        int disableDurationSeconds = appConfig.getInteger(MultiplayerChatCannedPhraseDeactiveSeconds);
        Handler handler = new Handler(Looper.getMainLooper());
        // After the cooldown (default 5 s, so 5000 ms) the runnable re-enables the shared flag and
        // refreshes only the fragment registered by onResume; a paused fragment picks up the state
        // through updateEnabledViewState when onViewCreated runs again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatFragmentState.phraseButtonsEnabled = true;
                if (chatFragmentState.currentChatFragment != null) {
                    chatFragmentState.currentChatFragment.updateEnabledStateForPhraseButtons();
                }
            }
        }, disableDurationSeconds * 1000);
    }

    public void chatMessagesDidUpdate(Notification notification) {
        // Updates that arrive while chat is off are dropped, so the list stays empty until the
        // toggle reloads it.
        if (chatController.isChatEnabled()) {
            List<ChatMessage> messages = (List<ChatMessage>) notification.getUserInfoKey("UserInfoChatMessagesKey");
            this.chatMessagesAdapter.setMessages(messages);
        }
    }

    protected void sendMessage(String messageText) {
        // With chat off nothing is sent, though the callers still clear the input or count the
        // phrase.
        if (chatController.isChatEnabled()) {
            String displayName = accountService.getCurrentUserDisplayName();
            chatController.sendMessage(new ChatMessage(displayName, messageText, accountService.getCurrentUserIdString()));
        }
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setChatController(ChatController chatController) {
        this.chatController = chatController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    /**
     * Every row uses one view type inflated from chat_message and must be a TextView showing the
     * message's toString(). getItem and getItemId return placeholders because rows are built
     * straight from the list.
     */
    protected static class ChatMessagesAdapter extends BaseAdapter {

        List<ChatMessage> messages = new ArrayList<>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.chat_message, parent, false);
            }
            TextView textView = (TextView)view;
            ChatMessage message = messages.get(position);
            textView.setText(message.toString());
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Keeps the list it is given rather than a copy, then asks the ListView to redraw.
         */
        public void setMessages(List<ChatMessage> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }
    }

    /**
     * Chat state shared across ChatFragment instances. The canned phrase count is reset
     * when a hand ends or a table is joined.
     */
    private static class ChatFragmentPersistentState  {
        private boolean phraseButtonsEnabled;
        private NotificationCenter notificationCenter;
        private int currentHandCannedPhraseCount;
        private ChatFragment currentChatFragment;

        public ChatFragmentPersistentState() {
            this.phraseButtonsEnabled = true;
            this.currentHandCannedPhraseCount = 0;
            this.currentChatFragment = null;
            DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
            notificationCenter.addObserver(this, "resetCurrentHandCannedPhraseCount", "HandDidEndNotification");
            notificationCenter.addObserver(this, "resetCurrentHandCannedPhraseCount", "MultiplayerTableJoinedNotification");
        }

        public void resetCurrentHandCannedPhraseCount(Notification notification) {
            this.currentHandCannedPhraseCount = 0;
            if (this.currentChatFragment != null) {
                this.currentChatFragment.updateEnabledStateForPhraseButtons();
            }
        }

        public void setNotificationCenter(NotificationCenter notificationCenter) {
            this.notificationCenter = notificationCenter;
        }
    }
}
