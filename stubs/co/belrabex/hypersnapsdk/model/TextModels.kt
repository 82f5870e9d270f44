// Stand-in for the KYC capture SDK's text style models (co.belrabex.hypersnapsdk.model): the fonts
// and weights of a screen's title and description.
package co.belrabex.hypersnapsdk.model

data class TextFonts(val titleTextFont: String = "", val descriptionTextFont: String = "")

data class TextWeights(val titleTextWeight: String = "", val descriptionTextWeight: String = "")
