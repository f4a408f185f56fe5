/*
 * Tracking events; toString returns the public name field, such as "invitationAccept" for
 * INVITATION_ACCEPTED.
 */
package app.tracking;

public enum TrackingEvent
{
    CLICK("click"), INVITATION_ACCEPTED("invitationAccept"), ;
    public String name;
    TrackingEvent(final String name) { this.name = name; }

    @Override
    public String toString() {
        return name;
    }
}
