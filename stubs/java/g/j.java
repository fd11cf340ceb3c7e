// Stand-in for Play billing (obfuscated names as the code calls them): purchase query parameters, the product type.
package g;

public class j {
    public final String productType;

    private j(String productType) {
        this.productType = productType;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private String productType;

        public a_2 b(String productType) {
            this.productType = productType;
            return this;
        }

        public j a() {
            return new j(productType);
        }
    }
}
