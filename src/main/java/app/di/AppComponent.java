/*
 * Gives access to the publication component that the application graph builds.
 */
package app.di;

public interface AppComponent {
    publication.PublicationComponent getComponent();
}
