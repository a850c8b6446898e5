/*
 * Empty interface; implementing it adds only the type, no methods.
 */
package beldetia.struc;

public interface CGraph {
    
}
