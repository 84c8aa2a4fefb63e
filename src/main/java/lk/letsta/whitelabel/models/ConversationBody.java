/*
 * Gson request body for opening a conversation: issue, inquiry and organization ids, an optional
 * location held as strings, and an optional first message. The three-argument constructor fills
 * the location and the message from a stored Message; setters fill the rest. MessageBody and Geo
 * are inner, non-static classes, so each instance needs an enclosing ConversationBody.
 */
package lk.letsta.whitelabel.models;

import com.google.gson.annotations.Expose;

public class ConversationBody {

    @Expose
    private String issue;

    @Expose
    private long inquiry_id;


    @Expose
    private MessageBody message;


    @Expose
    private long organization_id;

    @Expose
    private String lat;


    @Expose
    private String lng;


    public ConversationBody() {
    }

    /**
     * Location is set only when both lat and lng are non-null, each written with Double.toString,
     * so 6.9 becomes "6.9". A null message leaves message null.
     */
    public ConversationBody(Double lat, Double lng, Message message) {
        if (lat != null && lng != null) {
            this.lat = lat.toString();
            this.lng = lng.toString();
            Geo geo = new Geo();
            double[] coordinates = {lat, lng};
            geo.coordinates = coordinates;
        }
        if (message != null) {
            // Copies only content, content type, mtype and remote id from the Message.
            MessageBody messageBody = new MessageBody();
            messageBody.setContent(message.getContent());
            messageBody.setContent_type(message.getContentType());
            // Takes the message's value even when it is null, replacing the NORMAL default.
            messageBody.setMtype(message.getMType());
            messageBody.setRemote_id(message.getRemoteId());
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
        @Expose
        private String content;
        @Expose
        private String content_type;
        /**
         * This default holds only while setMtype is never called.
         */
        @Expose
        private String mtype = "NORMAL";
        @Expose
        private String remote_id;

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

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Location shape with a coordinates array; type starts as Point.
     */
    public class Geo {
        @Expose
        private String type = "Point";

        @Expose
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
