package sdk

/**
 * Server environment configuration
 */
enum class ServerEnvironment(val url: String) {
    /** 国内区正式环境 */
    CHINA_PROD("https://api-cn.vendor.example"),

    /** 美区正式环境 */
    US_PROD("https://api-jp.vendor.example"),

    /** 美区测试环境 */
    US_TEST("https://api-us-test.vendor.example"),

    /** 通用测试环境 */
    COMMON_TEST("https://api-beta.vendor.example")
}
