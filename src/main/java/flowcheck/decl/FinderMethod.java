/*
 * Empty marker interface in the finder declaration package.
 */
package flowcheck.decl;

public interface FinderMethod {
    
}
