package unnamed;

// D: stores two BigNumber references
public final class Pair {
    public BigNumber first = null; // written by constructor
    public BigNumber second = null; // written by constructor

    // D: constructs a pair from two BigNumber values
    public Pair(BigNumber a, BigNumber b) {
        this.first = a;
        this.second = b;
    }
}
