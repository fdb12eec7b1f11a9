// Stand-in for the error codes of the outside OCA database library, which no registry serves.
// It holds only the codes that this project uses.
package OCA.OCAdbdll;

public class DbError
{
    public static final int DbErr_InvalidArgument = 1;
    public static final int DbErr_LogonFailed = 2;
}
