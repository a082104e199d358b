/*
 * An empty model type with no fields and no methods.
 */
package ee.almefen.android.model;

public class CountersShares {

}
