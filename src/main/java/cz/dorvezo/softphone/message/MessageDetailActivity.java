/*
 * Shows one message stream as a list of plain bodies and sends new messages to it. The stream key
 * comes from the launching intent and can be replaced by send, which adopts the key the send call
 * returns. refresh reloads the whole list from the event history and marks the stream read; it
 * runs on each resume, after each send, and when the new-message listener, registered only between
 * onResume and onPause, sees a message for this stream.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * One conversation: its messages, and a field to send a new one.
 */
public class MessageDetailActivity extends Activity implements Listeners.OnNewMessage {

    private static final String EXTRA_STREAM_KEY = "streamKey";
    private static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";

    private String mStreamKey;
    private ArrayAdapter<CharSequence> mAdapter;
    private EditText mInput;

    /**
     * @param streamKey the stream's key, or a number to start a conversation with
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull String streamKey, boolean showKeyboard) {
        Intent intent = new Intent(context, MessageDetailActivity.class).putExtra(EXTRA_STREAM_KEY, streamKey);
        if (showKeyboard) {
            // The extra is put only when true, so onCreate tests its presence rather than its
            // value.
            intent.putExtra(EXTRA_SHOW_KEYBOARD, true);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);
        mStreamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.message_list);
        list.setAdapter(mAdapter);
        mInput = findViewById(R.id.message_input);
        findViewById(R.id.message_send).setOnClickListener(v -> send());
        if (getIntent().hasExtra(EXTRA_SHOW_KEYBOARD)) {
            mInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Listeners.register(this);
        // Reloading here also picks up messages that arrived while paused, when the listener was
        // unregistered.
        refresh();
    }

    @Override
    protected void onPause() {
        Listeners.unregister(this);
        super.onPause();
    }

    /**
     * @return the shown stream, or null while the conversation has no message yet
     */
    @Nullable
    public EventStream getEventStream() {
        // Scans every stream; a key that has no stream yet matches nothing and gives null.
        for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
            if (stream.key.equals(mStreamKey)) {
                return stream;
            }
        }
        return null;
    }

    private void refresh() {
        mAdapter.clear();
        // With no stream yet the list stays empty and nothing is marked read.
        if (getEventStream() == null) {
            return;
        }
        EventQuery query = new EventQuery();
        query.streamKey = mStreamKey;
        query.eventType = MessageEvent.class;
        for (Event event : Instance.Events.fetch(query).events) {
            // false leaves out the sender prefix, since every line belongs to this one
            // conversation.
            mAdapter.add(MessageUtil.getMessage((MessageEvent) event, false));
        }
        Instance.Messages.markRead(mStreamKey);
    }

    private void send() {
        String text = mInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // Adopting the returned key lets a conversation started from a number carry on under the
        // stream the send created.
        mStreamKey = Instance.Messages.send(mStreamKey, text).getStreamKey();
        mInput.setText(null);
        refresh();
    }

    @Override
    public void onNewMessage(@NonNull MessageEvent event) {
        if (event.getStreamKey().equals(mStreamKey)) {
            // Messages for other streams are ignored; the refresh is queued on AndroidUtil.handler
            // instead of running inside the listener callback.
            AndroidUtil.handler.post(this::refresh);
        }
    }
}
