package sdk.network.model

/**
 * 语言常量定义
 */
object LanguageConstants {
    /** 中文语言代码 */
    const val CHINESE = "zh"
    
    /** 英文语言代码 */
    const val ENGLISH = "en"
    
    /** 默认语言 */
    const val DEFAULT = ENGLISH
}
