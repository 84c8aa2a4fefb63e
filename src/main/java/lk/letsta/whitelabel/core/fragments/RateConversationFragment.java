/*
 * A thumbs-up/thumbs-down rating bar for one conversation. It starts hidden, together with a
 * placeholder view in the host activity whose id comes from the arguments. On view creation it
 * fetches the conversation and fades the bar in only when the conversation is closed and has no
 * feedback yet. A tap on either icon records the choice, redraws the icons and sends it to the
 * server. On success it thanks the user, logs an analytics event and fades the bar out; on failure
 * it remembers the failure, so closing the bar sends the choice again.
 */
package lk.letsta.whitelabel.core.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;

import java.util.HashMap;
import java.util.Map;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.ConversationFeedback;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.support.DBBackend;

import org.json.JSONObject;

import retrofit.RetrofitError;

public class RateConversationFragment extends BasicFragment {

    private View container;
    private Long conversationId;
    /**
     * Starts as NONE, so both icons are drawn unselected until the server's value arrives.
     */
    private ConversationFeedback selectedFeedback = ConversationFeedback.NONE;
    private ImageView imageGood;
    private ImageView imageBad;
    private static final String LOG_TAG = RateConversationFragment.class.getSimpleName();
    /**
     * Set when the last send failed and cleared on success; closeListener reads it to decide
     * whether to resend.
     */
    private boolean lastTryFailed;
    private static final String PLACEHOLDER_RES_ID = "PLACEHOLDER_RES_ID";
    private static final String FEEDBACK_TITLE = "FEEDBACK_TITLE";
    /**
     * Id of a view in the host activity, not in this fragment's layout, shown and hidden together
     * with the container.
     */
    private int placeholderResId;
    private String feedbackTitle;
    private TextView rateMessage;

    /**
     * conversationId and placeholderResId must be non-null, since putLong and putInt unbox them.
     * The placeholder id must name a view in the activity that will host the fragment; a null
     * feedbackTitle falls back to a default prompt.
     */
    public static RateConversationFragment newInstance(Long conversationId, String feedbackTitle, Integer placeholderResId){
        RateConversationFragment fragment = new RateConversationFragment();
        Bundle args = new Bundle();
        args.putLong("conversation_id", conversationId);
        args.putInt(PLACEHOLDER_RES_ID, placeholderResId);
        args.putString(FEEDBACK_TITLE, feedbackTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each icon carries its ConversationFeedback as its tag, so one listener reads the choice from
     * the tapped view. The choice is sent at once, and tapping again sends it again.
     */
    private View.OnClickListener setFeedback = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedFeedback = (ConversationFeedback)view.getTag();
            refreshIcons();
            sendFeedback();
        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the bar first. If the last send failed, the current choice is sent again, and
            // its outcome still shows a toast while the fragment is attached.
            hide();
            if (lastTryFailed){
                sendFeedback();
            }
        }
    };

    /**
     * Maps the selection to a pair of icons; a null selection matches no branch and leaves the
     * icons unchanged.
     */
    private void refreshIcons() {
        if (selectedFeedback == ConversationFeedback.GOOD){
            imageGood.setImageResource(R.drawable.ic_like);
            imageBad.setImageResource(R.drawable.ic_unlike_unselected);
        }else if (selectedFeedback == ConversationFeedback.BAD){
            imageGood.setImageResource(R.drawable.ic_like_unselected);
            imageBad.setImageResource(R.drawable.ic_unlike);
        }else if (selectedFeedback == ConversationFeedback.NONE){
            imageGood.setImageResource(R.drawable.ic_like_unselected);
            imageBad.setImageResource(R.drawable.ic_unlike_unselected);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_rate_conversation;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing conversation_id becomes 0 rather than null.
        conversationId = getArguments().getLong("conversation_id", 0);
        placeholderResId = getArguments().getInt(PLACEHOLDER_RES_ID, 0);
        feedbackTitle = getArguments().getString(FEEDBACK_TITLE);
        container = view.findViewById(R.id.container);
        container.setVisibility(View.GONE);
        // The placeholder must exist in the activity, or this call throws; it starts hidden
        // alongside the container.
        getActivity().findViewById(placeholderResId).setVisibility(View.GONE);
        imageGood = (ImageView)view.findViewById(R.id.image_good);
        imageBad = (ImageView)view.findViewById(R.id.image_bad);
        imageGood.setTag(ConversationFeedback.GOOD);
        imageBad.setTag(ConversationFeedback.BAD);
        imageGood.setOnClickListener(setFeedback);
        imageBad.setOnClickListener(setFeedback);

        rateMessage = (TextView)view.findViewById(R.id.rate_message) ;
        rateMessage.setText((feedbackTitle != null) ? feedbackTitle : getString(R.string.was_it_helpful));

        View close = view.findViewById(R.id.close);
        close.setOnClickListener(closeListener);

        initializeFeedback();
    }

    /**
     * A failed request is ignored, so the bar simply stays hidden and the icons stay unselected.
     */
    private void initializeFeedback() {
        APIBackend.getConversation(conversationId, new LTCallback<Conversation>(getActivity()) {

            @Override
            public void processData(Conversation data) {
                // A null feedback from the server leaves the icons as they were, and sendFeedback
                // will then send nothing.
                selectedFeedback = data.getConversationFeedback();
                Log.d(LOG_TAG, "Found feedback: " + selectedFeedback);
                refreshIcons();
                if (selectedFeedback == ConversationFeedback.NONE && data.isClosed()){
                    show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                //Fail silently
            }

            @Override
            public void finishLoading() {
            }
        });
    }

    /**
     * A null selection sends nothing. On failure the bar stays up, so the user can pick again or
     * close it to retry.
     */
    private void sendFeedback(){
        if (selectedFeedback != null) {
            APIBackend.rateConversation(conversationId, selectedFeedback, new LTCallback<Object>(getActivity()) {
                @Override
                public void processData(Object data) {
                    lastTryFailed = false;
                    // registerEvent runs before hide and uses getView(), so like the toast it needs
                    // the fragment still attached when this response arrives.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.thank_you, Toast.LENGTH_SHORT).show();
                        registerEvent();
                    }
                    // hide checks isAdded itself, so it can run outside the guard.
                    hide();
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    lastTryFailed = true;
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.error_sending_feedback, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void finishLoading() {
                }
            });
        }
    }

    public void show(){
        // Skipped when the view is not built, the fragment is detached or the bar is already up,
        // so repeated calls do not replay the fade-in.
        if (container != null && isAdded() && !isShowing()) {
            getActivity().findViewById(placeholderResId).setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeInUp).duration(300).playOn(container);
        }
    }

    public void hide(){
        // The views are set to GONE only when the 300 ms fade-out ends, so isShowing stays true
        // while it plays.
        if (container != null && isAdded() && isShowing()){
            YoYo.with(Techniques.FadeOutDown).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The animation can end after the fragment is detached, when getActivity would
                    // give no views to hide.
                    if (isAdded()) {
                        container.setVisibility(View.GONE);
                        getActivity().findViewById(placeholderResId).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).duration(300).playOn(container);
        }
    }

    public boolean isShowing(){
        // True only when both the activity's placeholder and the container are VISIBLE. It needs
        // an attached activity, which show and hide check through isAdded before calling it.
        return getActivity().findViewById(placeholderResId).getVisibility() == View.VISIBLE
            && container.getVisibility() == View.VISIBLE;
    }

    public void setConversationId(Long conversationId){
        // Only replaces the stored id; nothing is reloaded, and onViewCreated overwrites the id
        // from the arguments.
        this.conversationId = conversationId;
    }

    private void registerEvent() {
        // Register to Flurry
        // Add flags to the event
        Conversation conv = DBBackend.getConversation(conversationId);
        // Reads the local database copies of the conversation and its organization, so both must
        // already be stored. The rate entry holds the feedback's code.
        Organization org = DBBackend.getOrganization(conv.getOrganizationId());
        Map<String, String> params = new HashMap<>();
        params.put("rate", String.valueOf(selectedFeedback.getCode()));
        params.put("organization_name", org.getName());
        params.put("organization_id", String.valueOf(org.getServerId()));
        // Only the Flurry event is gated; trackEvent below receives the same payload regardless.
        if (isFlurryEnabled()) {
            FlurryAgent.logEvent("CONVERSATION_FEEDBACK", params);
        }

        // The application object is cast to MainApp, so the app must run with that Application
        // class.
        MainApp app = (MainApp) getView().getContext().getApplicationContext();
        app.trackEvent("CONVERSATION_FEEDBACK", new JSONObject(params));
    }
}
