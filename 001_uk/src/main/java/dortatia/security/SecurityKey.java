package dortatia.security;

/**
 * A token that identifies this machine or user. Its match string ("label:value") is compared with
 * the records of the security database.
 */
public interface SecurityKey
{
  String matchString();
}
