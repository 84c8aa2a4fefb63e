/*
 * Carries the same conversation-opening fields as ConversationBody, but the message content is a
 * Retrofit TypedString and the message also holds a TypedFile media part. The constructor builds
 * the location and the message from its arguments, and setters fill the issue, inquiry and
 * organization ids. No field carries @Expose. MessageBody and Geo are inner classes, so each
 * instance needs an enclosing ConversationWithFileBody.
 */
package lk.letsta.whitelabel.models;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class ConversationWithFileBody {

    private String issue;


    private long inquiry_id;


    private MessageBody message;

    private long organization_id;


    private String lat;


    private String lng;


    public ConversationWithFileBody() {
    }

    /**
     * Location is set only when both coordinates are non-null. For a non-null message, content and
     * media come from the arguments, and only content type, mtype and remote id come from message.
     * When message is null, content and media are not kept at all.
     */
    public ConversationWithFileBody(Double lat, Double lng, Message message, TypedString content, TypedFile media) {
        if (lat != null && lng != null) {
            this.lat = lat.toString();
            this.lng = lng.toString();
            Geo geo = new Geo();
            double[] coordinates = {lat, lng};
            geo.coordinates = coordinates;
        }
        if (message != null) {
            MessageBody messageBody = new MessageBody();
            // Uses the content argument, not the Message's own content.
            messageBody.setContent(content);
            messageBody.setContent_type(message.getContentType());
            // Overwrites the NORMAL default, with null if the message has none.
            messageBody.setMtype(message.getMType());
            messageBody.setRemote_id(message.getRemoteId());
            messageBody.setMedia(media);
            this.message = messageBody;
        }
    }

    public String getIssue() {
        return this.issue;
    }

    public void setIssue(String issue) {

        this.issue = issue;
    }

    public long getInquiry_id() {
        return inquiry_id;
    }

    public void setInquiry_id(long inquiry_id) {
        this.inquiry_id = inquiry_id;
    }


    public MessageBody getMessage() {
        return message;
    }

    public void setMessage(MessageBody message) {
        this.message = message;
    }


    public long getOrganization_id() {
        return organization_id;
    }

    public void setOrganization_id(long organization_id) {
        this.organization_id = organization_id;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return this.lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public class MessageBody {
        private String content_type;

        /**
         * Default survives only when setMtype is never called.
         */
        private String mtype = "NORMAL";

        private String remote_id;

        /**
         * Text part of the message, supplied by the caller instead of read from a Message.
         */
        private TypedString content;

        /**
         * File part sent alongside the content.
         */
        private TypedFile media;

        public String getContent_type() {
            return content_type;
        }

        public void setContent_type(String content_type) {
            this.content_type = content_type;
        }

        public String getMtype() {
            return mtype;
        }

        public void setMtype(String mtype) {
            this.mtype = mtype;
        }

        public String getRemote_id() {
            return remote_id;
        }

        public void setRemote_id(String remote_id) {
            this.remote_id = remote_id;
        }

        public TypedString getContent() {
            return content;
        }

        public void setContent(TypedString content) {
            this.content = content;
        }

        public TypedFile getMedia() {
            return media;
        }

        public void setMedia(TypedFile media) {
            this.media = media;
        }
    }

    public class Geo {
        private String type = "Point";

        private double[] coordinates;

        public double[] getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(double[] coordinates) {
            this.coordinates = coordinates;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
