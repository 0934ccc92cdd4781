package unnamed; public class IMAccount {}
