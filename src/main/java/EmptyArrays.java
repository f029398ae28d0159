/**
 * One shared zero-length int array, available wherever an empty int array is needed.
 */
interface EmptyArrays {
   int[] emptyInts = new int[0];
}
