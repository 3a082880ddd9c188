package core;

/**
 * Stand-in for the host framework's type of a status bar plugin. Nothing here calls a member of it.
 */
public interface StatusBarController {
}
