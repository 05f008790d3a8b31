/*
 * Shows a chat conversation in a RecyclerView. Each message's numeric type picks one of seven view
 * types, and each view type has its own layout and holder. Tapping accept or cancel on a question
 * adds a reply to the shared list, then acts on the status set by setStatus: it sends a broadcast,
 * opens a store page or shows a map. Button messages show a nested two-column grid of options, and
 * a tap opens a store link or broadcasts the option's action. setRecycler must be called before
 * any question button is tapped.
 */
package com.torsanor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.MiscHelpers;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The adapter holds the caller's list by reference. Messages the click handlers add therefore
 * appear in the caller's list too, and the caller's changes appear here.
 */
public class MessageListAdapter extends RecyclerView.Adapter {
    /**
     * These codes are RecyclerView view types, not message types. getItemViewType maps message
     * types onto them, for example message type 3 to code 4.
     */
    private static final int VIEW_TYPE_MESSAGE_USER = 1;
    private static final int VIEW_TYPE_MESSAGE_BOT = 2;
    private static final int VIEW_TYPE_MESSAGE_BOT_REDUCED = 3;
    private static final int VIEW_TYPE_MESSAGE_BOT_IMAGE = 4;
    private static final int VIEW_TYPE_MESSAGE_BOT_QUESTION = 5;
    private static final int VIEW_TYPE_MESSAGE_BOT_VIDEO = 6;
    private static final int VIEW_TYPE_MESSAGE_BOT_BUTTONS = 7;

    private final Context mContext;
    private final List<BaseMessage> mMessageList;
    /**
     * Shared by all question rows and read only when a button is clicked. A row bound earlier
     * therefore acts on whatever status is current at the time of the click.
     */
    private int iChatBotStatus = 0;
    private RecyclerView mMessageRecycler;
    /**
     * Applied to every option button's label in MyOptionButtonsAdapter.
     */
    public Typeface typeface;
    /**
     * Holds only the most recently started frame animation; each new question or video bind
     * overwrites it.
     */
    private AnimationDrawable dnieAnimation;

    public MessageListAdapter(Context context, List<BaseMessage> messageList) {
        mContext = context;
        mMessageList = messageList;
        Typeface typefaceB = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        // Font files are loaded from the app's assets folder, so these paths must match files
        // shipped there.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");
    }

    /**
     * Static accessor that the inner classes and listeners use to reach the adapter's Context.
     */
    public static Context getContext(MessageListAdapter adapter) {
        return adapter.mContext;
    }

    /**
     * The Intent constructor and setAction set the same action string. The query travels in the
     * "chatbot_query" extra for any receiver registered for that action.
     */
    public void executeChatbotButton(String interaction) {
        Intent startNFCReadingIntent =
                new Intent("NfcOperations_broadcast_receiver_intent_filter");
        startNFCReadingIntent.setAction("NfcOperations_broadcast_receiver_intent_filter");

        startNFCReadingIntent.putExtra("chatbot_query", interaction);

        mContext.sendBroadcast(startNFCReadingIntent);

    }

    /**
     * Sends two ints on the same broadcast action. destino goes in "chatbot_type" and origen in
     * "chatbot_type_origin"; for example, accepting in status 2 sends 3 and 2.
     */
    public void showChatbotMessage(int destino, int origen) {
        Intent startNFCReadingIntent =
                new Intent("NfcOperations_broadcast_receiver_intent_filter");
        startNFCReadingIntent.setAction("NfcOperations_broadcast_receiver_intent_filter");

        startNFCReadingIntent.putExtra("chatbot_type", destino);
        startNFCReadingIntent.putExtra("chatbot_type_origin", origen);

        mContext.sendBroadcast(startNFCReadingIntent);

    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    // Determines the appropriate ViewType according to the type of the message.
    @Override
    public int getItemViewType(int position) {
        // Message types come from the BaseMessage subclasses: 3 image, 4 question, 5 video, 6
        // buttons. Type 2 is not listed, so UserMessage rows and the reply rows the question
        // buttons add fall to the default and render as user messages.
        int eventType = mMessageList.get(position).getiMessageType();
        switch (eventType) {
            case 0:
                return VIEW_TYPE_MESSAGE_BOT;
            case 1:
                return VIEW_TYPE_MESSAGE_BOT_REDUCED;
            case 3:
                return VIEW_TYPE_MESSAGE_BOT_IMAGE;
            case 4:
                return VIEW_TYPE_MESSAGE_BOT_QUESTION;
            case 5:
                return VIEW_TYPE_MESSAGE_BOT_VIDEO;
            case 6:
                return VIEW_TYPE_MESSAGE_BOT_BUTTONS;
            default:
                return VIEW_TYPE_MESSAGE_USER;
        }
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one branch for each of the seven values getItemViewType can return. The reduced
        // bot row reuses the received layout but hides the profile image with INVISIBLE, so the
        // space stays reserved and the text keeps its indent.
        if (viewType == VIEW_TYPE_MESSAGE_USER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_sent, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_BOT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_received, parent, false);
            return new ReceivedMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_BOT_REDUCED) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_received, parent, false);
            view.findViewById(R.id.image_message_profile).setVisibility(View.INVISIBLE);
            return new MessageListAdapter.SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_BOT_IMAGE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_received_img, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_BOT_QUESTION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_received_question, parent, false);
            return new MessageListAdapter.SentMessageHolderQuestion(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_BOT_VIDEO) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_received_video, parent, false);

            return new MessageListAdapter.SentMessageHolder(view);

        } else  if (viewType == VIEW_TYPE_MESSAGE_BOT_BUTTONS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_received_buttons, parent, false);

            return new MessageListAdapter.SentMessageHolderButtons(view);

        }
        return null;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BaseMessage message = mMessageList.get(position);

        // The switch uses the holder's view type, so each cast below matches the holder created
        // for that type in onCreateViewHolder.
        final int iViewType = holder.getItemViewType();

        switch (iViewType) {
            case VIEW_TYPE_MESSAGE_USER:
            case VIEW_TYPE_MESSAGE_BOT_REDUCED:
                SentMessageHolder sentHolder = (SentMessageHolder) holder;
                sentHolder.messageText.setText(message.getMessage());
                sentHolder.timeText.setText(message.getCreatedAt());
                break;
            case VIEW_TYPE_MESSAGE_BOT:
                ReceivedMessageHolder normalHolder = (ReceivedMessageHolder) holder;
                normalHolder.messageBody.setText(message.getMessage());
                normalHolder.timeText.setText(message.getCreatedAt());

                String user;

                // For type 0 the name line repeats the message text. Otherwise it starts from a
                // string resource and is replaced by the name from the card's DataGroup1 when the
                // application object holds a card and reading succeeds.
                if (message.getiMessageType() == 0) {
                    user = message.getMessage();
                    normalHolder.nameText.setText(user);
                } else {
                    user = getContext(this).getString(R.string.description_user);

                    // The application context must be a MyAppWidgetDNIe, or the cast throws
                    // ClassCastException.
                    MrtdCard c = ((MyAppWidgetDNIe) getContext(this).getApplicationContext()).getMrtdCardInfo();

                    if (c != null) {
                        DG1_Dnie dnieInformation = null;
                        try {
                            dnieInformation = c.getDataGroup1();
                        } catch (CryptoCardException e) {
                            // A CryptoCardException is only printed, and dnieInformation stays
                            // null, so the default name from the resource is kept.
                            e.printStackTrace();
                        }

                        if (dnieInformation != null) {
                            String sMyData = dnieInformation.getName();

                            user = sMyData;
                        }
                    }
                    normalHolder.nameText.setText(user);

                }
                break;

            case VIEW_TYPE_MESSAGE_BOT_IMAGE:
                SentMessageHolder sentHolderImage = (SentMessageHolder) holder;

                ImageMessage iMessage = (ImageMessage) message;

                sentHolderImage.messageText.setText(iMessage.getMessage());
                sentHolderImage.timeText.setText(iMessage.getCreatedAt());
                // The image is set only for a resource id above zero; any other value leaves the
                // ImageView as the recycled row last had it.
                if (iMessage.getImage() > 0)
                    sentHolderImage.imageView.setImageResource(iMessage.getImage());

                break;
            case VIEW_TYPE_MESSAGE_BOT_QUESTION:
                SentMessageHolderQuestion sentHolderQuestion = (SentMessageHolderQuestion) holder;

                QuestionMessage qMessage = (QuestionMessage) message;

                sentHolderQuestion.messageText.setText(qMessage.getMessage());
                sentHolderQuestion.timeText.setText(qMessage.getCreatedAt());


                // Listeners are set on every bind, replacing those from the row's previous use.
                // They capture this row's qMessage, so status 1 shows this question's image in the
                // new video row.
                sentHolderQuestion.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reply times use 24-hour HH:mm in the UK locale, for example "14:05".
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
                        // A message type of 2 makes the reply render as a user message on the
                        // right.
                        BaseMessage nMessage = new BaseMessage(2, getContext(MessageListAdapter.this).getString(R.string.result_ass_rep_yes), sdf.format(Calendar.getInstance().getTime()));
                        mMessageList.add(nMessage);

                        // notifyDataSetChanged rebinds every row, which resets the listeners of
                        // every question row. The scroll target is the item count, so the list
                        // scrolls to its end.
                        mMessageRecycler.getAdapter().notifyDataSetChanged();
                        mMessageRecycler.smoothScrollToPosition(mMessageRecycler.getAdapter().getItemCount());

                        // Statuses 1–3 send a broadcast; status 1 first adds a video row with the
                        // question's image. Status 4 opens a store page, and status 6 tries to
                        // show a map. Status 5 and any other value stop after the reply.
                        switch (iChatBotStatus) {
                            case 1:
                                MessageListAdapter.VideoMessage message = new MessageListAdapter.VideoMessage(getContext(MessageListAdapter.this).getString(R.string.result_ass_dnieconnection), sdf.format(Calendar.getInstance().getTime()), qMessage.getImage());

                                mMessageList.add(message);
                                mMessageRecycler.getAdapter().notifyDataSetChanged();
                                mMessageRecycler.smoothScrollToPosition(mMessageRecycler.getAdapter().getItemCount());

                                showChatbotMessage(3, 1);

                                break;
                            case 2:
                                showChatbotMessage(3, 2);
                                break;
                            case 3:
                                showChatbotMessage(2, 3);
                                break;
                            case 4:
                                try {
                                    // The market: scheme needs a store app. If no activity handles
                                    // it, ActivityNotFoundException is caught and the same listing
                                    // opens as a web URL.
                                    getContext(MessageListAdapter.this).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=es.gob.torlelor.dniesmartconnect&hl=es")));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    getContext(MessageListAdapter.this).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=es.gob.torlelor.dniesmartconnect&hl=es")));
                                }
                                break;
                            case 6:
                                // A false result from MostrarMapa adds an extra bot message with
                                // the no-maps-app text instead of a map.
                                if (!v4FragmentChatbot.MostrarMapa(getContext(MessageListAdapter.this))) {
                                    nMessage = new BaseMessage(2, getContext(MessageListAdapter.this).getString(R.string.result_nok_nomapsapp), sdf.format(Calendar.getInstance().getTime()));
                                    mMessageList.add(nMessage);

                                    mMessageRecycler.getAdapter().notifyDataSetChanged();
                                    mMessageRecycler.smoothScrollToPosition(mMessageRecycler.getAdapter().getItemCount());
                                }

                                break;
                        }
                    }
                });

                sentHolderQuestion.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
                        BaseMessage nMessage = new BaseMessage(2, getContext(MessageListAdapter.this).getString(R.string.result_ass_rep_no), sdf.format(Calendar.getInstance().getTime()));
                        mMessageList.add(nMessage);

                        mMessageRecycler.getAdapter().notifyDataSetChanged();
                        mMessageRecycler.smoothScrollToPosition(mMessageRecycler.getAdapter().getItemCount());

                        // Cancel handles only statuses 1–3. For example, status 2 broadcasts 5 and
                        // 2 here, while accepting in the same status broadcasts 3 and 2.
                        switch (iChatBotStatus) {
                            case 1:
                                showChatbotMessage(3, 1);
                                break;
                            case 2:
                                showChatbotMessage(5, 2);

                                break;
                            case 3:
                                showChatbotMessage(3, 2);

                                break;
                        }

                    }
                });


                // The background resource must compile to an AnimationDrawable, or the cast below
                // throws ClassCastException. Ids of zero or less skip the animation.
                if (qMessage.getImage() > 0) {
                    sentHolderQuestion.imageView.setBackgroundResource(qMessage.getImage());
                    // Get the background, which has been compiled to an AnimationDrawable object.
                    dnieAnimation = (AnimationDrawable) sentHolderQuestion.imageView.getBackground();

                    // Start the animation.
                    dnieAnimation.start();
                }
                break;

            case VIEW_TYPE_MESSAGE_BOT_VIDEO:
                SentMessageHolder sentHolderBotVideo = (SentMessageHolder) holder;


                VideoMessage vMessage = (VideoMessage) message;

                sentHolderBotVideo.messageText.setText(vMessage.getMessage());
                sentHolderBotVideo.timeText.setText(vMessage.getCreatedAt());

                // Same rule as the question row: a positive id must point to an AnimationDrawable,
                // and the animation starts as soon as the row is bound.
                if (vMessage.getImage() > 0) {
                    sentHolderBotVideo.imageView.setBackgroundResource(vMessage.getImage());

                    dnieAnimation = (AnimationDrawable) sentHolderBotVideo.imageView.getBackground();
                    dnieAnimation.start();
                }

                break;
            case VIEW_TYPE_MESSAGE_BOT_BUTTONS:
                MessageListAdapter.SentMessageHolderButtons sentHolderBotButtons = (MessageListAdapter.SentMessageHolderButtons) holder;


                ButtonsMessage bMessage = (ButtonsMessage) message;

                sentHolderBotButtons.messageText.setText(bMessage.getMessage());
                sentHolderBotButtons.timeText.setText(bMessage.getCreatedAt());

                // With null or empty buttons the options adapter is removed.
                if ((bMessage.getButtons() != null) && (bMessage.getButtons().size() > 0)) {
                    // The holder keeps the message's own list and a new option adapter is made on
                    // every bind. A null or empty list gets a fresh empty list and no adapter, so
                    // the grid shows nothing.
                    sentHolderBotButtons.buttonItems = bMessage.getButtons();
                    sentHolderBotButtons.optionsRecycler.setAdapter(new MessageListAdapter.MyOptionButtonsAdapter(sentHolderBotButtons.buttonItems));

                } else {
                    sentHolderBotButtons.buttonItems = new ArrayList<>();
                    sentHolderBotButtons.optionsRecycler.setAdapter(null);
                }

                // The expanded flag belongs to the holder, not the message. A recycled holder
                // therefore keeps the expanded or collapsed state it had for the previous row.
                sentHolderBotButtons.expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawable shows the next action: after collapsing it offers expand,
                        // and after expanding it offers collapse.
                        if (sentHolderBotButtons.isExpanded()) {
                            sentHolderBotButtons.setExpanded(false);
                            sentHolderBotButtons.expandButton.setBackgroundResource(R.drawable.xmlboton_ec_expand);
                            MessageListAdapter.collapse(sentHolderBotButtons.optionsRecycler);
                        } else {
                            sentHolderBotButtons.setExpanded(true);
                            sentHolderBotButtons.expandButton.setBackgroundResource(R.drawable.xmlboton_ec_collapse);
                            MessageListAdapter.expand(sentHolderBotButtons.optionsRecycler);
                        }
                    }
                });
                break;

        }
    }

    // Chat bot normal message holder
    public class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        /**
         * Used only for view type 2, message type 0. The accept and cancel views may be missing
         * from the inflated layout, so the constructor guards them.
         */
        public TextView messageBody;
        public TextView timeText;
        public TextView nameText;
        public ImageView acceptButton;
        public ImageView cancelButton;
        public ImageView imageMessage;

        public ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageBody = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            ImageView profileImage = itemView.findViewById(R.id.image_message_profile);
            imageMessage = itemView.findViewById(R.id.image_message_img);

            acceptButton = itemView.findViewById(R.id.btn_assistant_aceptar);
            cancelButton = itemView.findViewById(R.id.btn_assistant_cancelar);

            // findViewById returns null when the id is not in the layout, so the listeners are
            // attached only when the button exists. Accept shows the image and cancel removes it
            // from layout with GONE.
            if (acceptButton != null) {
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageMessage.setVisibility(View.VISIBLE);

                    }
                });
            }
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageMessage.setVisibility(View.GONE);

                    }
                });
            }

        }
    }

    /**
     * Shared by user, reduced, image and video rows. imageView is null when the inflated layout
     * has no image_message_img id.
     */
    public class SentMessageHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView timeText;
        public ImageView imageView;

        public SentMessageHolder(View itemView) {

            super(itemView);


            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            imageView = itemView.findViewById(R.id.image_message_img);
        }

    }


    /**
     * Holds the question row's views; its click listeners are attached in onBindViewHolder, not
     * here.
     */
    public class SentMessageHolderQuestion extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView timeText;
        public ImageView acceptButton;
        public ImageView cancelButton;
        public ImageView imageView;

        public SentMessageHolderQuestion(View itemView) {

            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            imageView = itemView.findViewById(R.id.image_message_img);

            acceptButton = itemView.findViewById(R.id.btn_assistant_aceptar);
            cancelButton = itemView.findViewById(R.id.btn_assistant_cancelar);
        }
    }

    /**
     * Options are laid out in a grid of two columns. bExpanded starts true, so the first tap on
     * the expand button collapses the grid.
     */
    public class SentMessageHolderButtons extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView timeText;
        public ImageView expandButton;
        public ArrayList<ButtonItem> buttonItems = new ArrayList<>();
        private boolean bExpanded = true;

        public RecyclerView optionsRecycler;

        public SentMessageHolderButtons(View itemView) {

            super(itemView);

            // Each holder needs its own layout manager, because a RecyclerView cannot share one.
            GridLayoutManager layoutManager2Btns = new GridLayoutManager(getContext(MessageListAdapter.this), 2);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            ImageView imageView = itemView.findViewById(R.id.image_message_img);

            expandButton = itemView.findViewById(R.id.image_expand_collapse);

            optionsRecycler = itemView.findViewById(R.id.optionButtons);
            optionsRecycler.setLayoutManager(layoutManager2Btns);

        }


        public boolean isExpanded() {
            return bExpanded;
        }

        public void setExpanded(boolean expanded) {
            bExpanded = expanded;
        }
    }

    /**
     * iMsgType selects the row's look in getItemViewType. For example, 0 gives the full bot row
     * and 1 the reduced bot row without a profile image.
     */
    public static class BaseMessage {

        public int iMsgType;
        public String sDate;
        public String sTexto;

        public BaseMessage(int type, String text, String createdAt) {
            iMsgType = type;
            sTexto = text;
            sDate = createdAt;
        }

        public String getCreatedAt() {
            return sDate;
        }

        public int getiMessageType() {
            return iMsgType;
        }

        public String getMessage() {
            return sTexto;
        }


        /**
         * Returns the same sDate value as getCreatedAt.
         */
        public String getDate() {
            return sDate;
        }

    }


    /**
     * Always built with message type 2, which renders as a user row. Its own sTexto and sDate hide
     * the base fields but get the same values. getMessage and getCreatedAt read the base fields,
     * so they return the text given here.
     */
    public static class UserMessage extends BaseMessage {

        private final String sSender;
        public String sTexto;
        public String sDate;

        public UserMessage(String sender, String text, String createdAt) {
            super(2, text, createdAt);
            sSender = sender;
            sTexto = text;
            sDate = createdAt;
        }


        public String getSender() {
            return sSender;
        }

    }

    /**
     * Message type 3. ivImage is a drawable resource id, shown only when it is above zero.
     */
    public static class ImageMessage extends BaseMessage {

        public int ivImage;

        public ImageMessage(String text, String createdAt, int Image) {
            super(3, text, createdAt);
            ivImage = Image;

        }

        public int getImage() {
            return ivImage;
        }

    }

    /**
     * Message type 4, with accept and cancel buttons. ivImage is an animation-list drawable id,
     * also reused for the video row that status 1 adds.
     */
    public static class QuestionMessage extends BaseMessage {

        public int ivImage;

        public QuestionMessage(String text, String createdAt, int Image) {
            super(4, text, createdAt);
            ivImage = Image;

        }

        public int getImage() {
            return ivImage;
        }

    }

    /**
     * Message type 5. Its image is an AnimationDrawable that starts on bind, not a video stream.
     */
    public static class VideoMessage extends BaseMessage {

        public int ivImage;

        public VideoMessage(String text, String createdAt, int Image) {
            super(5, text, createdAt);
            ivImage = Image;
        }

        public int getImage() {
            return ivImage;
        }

    }

    /**
     * Message type 6. The buttons list is kept by reference and handed to the holder and option
     * adapter on bind.
     */
    public static class ButtonsMessage extends BaseMessage {

        public ArrayList<ButtonItem> buttons;

        public ButtonsMessage(String text, String createdAt, ArrayList<ButtonItem> options) {
            super(6, text, createdAt);
            buttons = options;
        }

        public ArrayList<ButtonItem> getButtons() {
            return buttons;
        }

    }


    /**
     * Inner adapter for one button message's option grid. It uses the outer typeface, Context and
     * executeChatbotButton.
     */
    public class MyOptionButtonsAdapter extends RecyclerView.Adapter<MyOptionButtonsAdapter.MyViewHolder> {
        private final ArrayList<ButtonItem> mDataset;

        private MyOptionButtonsAdapter(ArrayList<ButtonItem> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            // ButtonItem keeps -1 when no icon matched, so those options hide the ImageView with
            // GONE and the label takes the space.
            int iServicio = ButtonItem.getImage2(mDataset.get(position));

            if (iServicio > 0) {
                MyViewHolder.getImageView(holder).setBackgroundResource(iServicio);
                MyViewHolder.getImageView(holder).setVisibility(View.VISIBLE);
            } else {
                MyViewHolder.getImageView(holder).setVisibility(View.GONE);
            }

            MyViewHolder.getTextView(holder).setText(ButtonItem.getDescription(mDataset.get(position)));
            // The action is stored as the label's content description, because the click listener
            // below reads it back from the view instead of from mDataset.
            MyViewHolder.getTextView(holder).setContentDescription(ButtonItem.getAction(mDataset.get(position)));

            MyViewHolder.getTextView(holder).setTypeface(typeface);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is on the whole item, so it looks up the label by id inside the
                    // tapped view to get the action string.
                    String sInteraction = v.findViewById(R.id.text_message_faq).getContentDescription().toString();

                    // Only actions containing this prefix are treated as store links. Anything
                    // else becomes a chatbot interaction.
                    if (sInteraction.contains("market://details?")) {
                        try {
                            getContext(MessageListAdapter.this).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sInteraction)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // No store app: open the same listing on the web
                            String sWebLink = sInteraction.replace("market://details?", "https://play.google.com/store/apps/details?");
                            getContext(MessageListAdapter.this).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sWebLink)));
                        }
                    } else {
                        // The action is joined to the "BotonPulsado." prefix, so a tap on action
                        // "x" is broadcast as the concatenated query.
                        sInteraction = MiscHelpers.concat2("BotonPulsado.", sInteraction);

                        executeChatbotButton(sInteraction);
                    }
                }
            });
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every option uses the same layout, which must contain text_message_faq and
            // img_msg_btn.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_faqs_white, parent, false);

            MyViewHolder vh = new MyViewHolder(itemView);
            return vh;
        }


        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;
            private final ImageView imageView;

            private MyViewHolder(View view) {
                super(view);

                textView = view.findViewById(R.id.text_message_faq);
                imageView = view.findViewById(R.id.img_msg_btn);
            }

            /**
             * Static accessors reach the private fields from the outer adapter's bind code.
             */
            public static ImageView getImageView(MyViewHolder destination) {
                return destination.imageView;
            }

            public static TextView getTextView(MyViewHolder destination) {
                return destination.textView;
            }
        }
    }

    public static class ButtonItem {
        private final String imageDescription;
        private final String description;
        private final String action;

        /**
         * -1 means no icon; the bind code shows an icon only for values above zero.
         */
        private int image = -1;

        /**
         * Options built with this constructor never get an icon.
         */
        public ButtonItem(String description, String action) {
            this.imageDescription = null;
            this.description = description;
            this.action = action;
        }

        public ButtonItem(String description, String action, String imageDescription) {
            this.imageDescription = imageDescription;
            this.description = description;
            this.action = action;

            // The checks are independent ifs, so the last match wins. For example,
            // "serv_x_dgt_madrid" gets the madrid icon. An "app_" match runs after the "serv_"
            // group, so it overrides when both prefixes are present.
            if ((imageDescription != null) && (imageDescription.length() > 0)) {
                if (imageDescription.contains("serv_")) {
                    if (imageDescription.contains("aeat")) {
                        image = R.drawable.servicio_aeat;
                    }
                    if (imageDescription.contains("segsocial")) {
                        image = R.drawable.servicio_segsocial;
                    }
                    if (imageDescription.contains("tuss")) {
                        image = R.drawable.servicio_tuss;
                    }
                    if (imageDescription.contains("catastro")) {
                        image = R.drawable.servicio_catastro;
                    }
                    if (imageDescription.contains("sepe")) {
                        image = R.drawable.servicio_sepe;
                    }
                    if (imageDescription.contains("camsalud")) {
                        image = R.drawable.servicio_camsalud;
                    }
                    if (imageDescription.contains("dgt")) {
                        image = R.drawable.servicio_dgt;
                    }
                    if (imageDescription.contains("micarpeta")) {
                        image = R.drawable.servicio_micarpeta;
                    }

                    if (imageDescription.contains("justicia")) {
                        image = R.drawable.servicio_justicia;
                    }
                    if (imageDescription.contains("minedu")) {
                        image = R.drawable.servicio_3d_mec;
                    }
                    if (imageDescription.contains("madrid")) {
                        image = R.drawable.servicio_madrid;
                    }
                    if (imageDescription.contains("barna")) {
                        image = R.drawable.servicio_3d_aytobarna;
                    }
                    // "minedu" contains "ine", so it is removed before this test. "serv_minedu"
                    // becomes "serv_", has no "ine", and keeps the mec icon, while "serv_ine"
                    // still matches.
                    if (imageDescription.replace("minedu", "").contains("ine")) {
                        image = R.drawable.servicio_ine;
                    }

                }

                if (imageDescription.contains("app_")) {
                    if (imageDescription.contains("lectordni")) {
                        image = R.drawable.icono_app_lectordni;
                    }
                    if (imageDescription.contains("autoprohibidos")) {
                        image = R.drawable.icono_app_rgiaj;
                    }
                    if (imageDescription.contains("citaprevia")) {
                        image = R.drawable.icono_app_citaprevia;
                    }
                }

            }
        }

        public static int getImage2(ButtonItem destination) {
            return destination.image;
        }

        public static String getDescription(ButtonItem destination) {
            return destination.description;
        }

        public static String getAction(ButtonItem destination) {
            return destination.action;
        }

    }

    /**
     * Required before any question button is tapped: the handlers refresh and scroll through this
     * RecyclerView and dereference it without a null check.
     */
    public void setRecycler(RecyclerView recyclerView) {
        mMessageRecycler = recyclerView;
    }

    /**
     * Read only at click time by the question handlers; see the switches in onBindViewHolder.
     */
    public void setStatus(int iStatus) {
        iChatBotStatus = iStatus;
    }

    /**
     * Shrinks the view linearly from its measured height to zero, then hides it with GONE. For
     * example, at 300 px and interpolatedTime 0.5 the height is 300 - 150 = 150.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view becomes GONE; the height stays at the last computed
                // value and is reset by the next expand.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Duration is the height in dp taken as milliseconds, for example 300 px at density 2.0
        // gives 150 ms. A zero height gives a zero duration.
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }


    /**
     * Grows the view from 1 px to its natural height, measured against the parent's width. The
     * parent must be a View that has been laid out, or the measured width is zero.
     */
    public static void expand(final View v) {
        // An EXACTLY width with an UNSPECIFIED height gives the height the content needs at the
        // current width.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View)v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame switches to WRAP_CONTENT, so later changes to the content resize
                // the view rather than keeping a fixed pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Uses the same one-millisecond-per-dp timing as collapse, so both directions take the
        // same time for the same height.
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

}
