package publication;

/**
 * The component that AppComponent exposes.
 */
public interface PublicationComponent {
}
