/**
 * Mutable holder for one int, read and written through Value.
 */
class PomocniInteger 
{
    public int Value;
    
    PomocniInteger(int x)
    {
      Value=x;    
    }
}
