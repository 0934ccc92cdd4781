package unnamed; public interface AccountService {}
