package modules;

/**
 * Module that RepositoryComponentFactory's builder requires; it holds nothing that app/di reads.
 */
public class RepositoryComponentModule {
}
