/*
 * Defines one contract: a boolean check taking a user name and password.
 */
package telbedor.filesync;

public interface FileUploadChecker {
	public boolean checkUser(String userName, String password);
}
